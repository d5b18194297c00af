/*
 * Wires the four rows of the me tab to their screens through one shared click rule in bindRow.
 * Each click reads the stored shop id at that moment, so the check follows logins and logouts made
 * after the view was built.
 */
package com.pelralia.mall.ui.cart

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.pelralia.mall.BaseFragment
import com.pelralia.mall.R
import com.pelralia.mall.ui.LoginActivity
import com.pelralia.mall.ui.MeActivity
import com.pelralia.mall.ui.MyFeedbackActivity
import com.pelralia.mall.ui.MyTicketActivity
import com.pelralia.mall.ui.OrderListActivity
import com.pelralia.mall.util.PreferenceUtils

/**
 * The "me" tab: rows that open the orders, the tickets, the after-sale requests and the account
 * screen. Without a stored shop id every row opens the login screen instead and closes this screen.
 */
class MeFragment : BaseFragment() {

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_me, container, false)
        bindRow(R.id.tvMyOrder, OrderListActivity::class.java)
        bindRow(R.id.tvMyTicket, MyTicketActivity::class.java)
        bindRow(R.id.tvMyFeedback, MyFeedbackActivity::class.java)
        bindRow(R.id.tvMyAccount, MeActivity::class.java)
        return root
    }

    /**
     * target is started only when a shop id exists. Without one, LoginActivity opens and the host
     * activity finishes, so pressing back does not return to it.
     */
    private fun bindRow(id: Int, target: Class<out Activity>) {
        root.findViewById<View>(id).setOnClickListener {
            if (TextUtils.isEmpty(PreferenceUtils.getShopId(activity!!.applicationContext))) {
                startActivity(Intent(activity, LoginActivity::class.java))
                activity!!.finish()
            } else {
                startActivity(Intent(activity, target))
            }
        }
    }
}
