/*
 * Lists the ticket records for one pfk_id, with loading, retry and empty states. createView builds
 * the views and an adapter bound to the tickets list. loadData asks apiService for the records,
 * and its callback refills that same list and notifies the EmptyWrapper. The RecyclerView's
 * visibility doubles as a flag that a load has succeeded, and that flag decides whether a failure
 * shows the retry view.
 */
package com.pelralia.mall.ui.cart

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import com.zhy.adapter.recyclerview.wrapper.EmptyWrapper
import com.pelralia.mall.BaseFragment
import com.pelralia.mall.R
import com.pelralia.mall.api.ListCallback
import com.pelralia.mall.model.TicketDetailInfo
import com.pelralia.mall.util.PreferenceUtils
import okhttp3.Call

class TicketBuyFragment : BaseFragment() {

    /**
     * Set once in onCreate and sent with every request, retries included.
     */
    private var pfkId: String? = null
    private lateinit var loadingView: View
    private lateinit var retryView: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: CommonAdapter<TicketDetailInfo>
    private lateinit var emptyWrapper: EmptyWrapper<TextView>
    /**
     * The adapter holds this list, so it is refilled in place rather than replaced.
     */
    private var tickets = ArrayList<TicketDetailInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment must be created with arguments. If "pfk_id" is absent, pfkId stays null and
        // is passed to the request unchanged.
        pfkId = arguments.getString("pfk_id")
    }

    /**
     * The callbacks in loadData touch the lateinit views set here, so this must have run before
     * any response arrives.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_order_status, container, false)
        loadingView = root.findViewById(R.id.loading)
        retryView = root.findViewById(R.id.tv_retry)
        recyclerView = root.findViewById<View>(R.id.recyclerView) as RecyclerView
        retryView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) =
                    run {
                        // Retry hides itself and shows the spinner until onAfter runs.
                        retryView.visibility = View.GONE
                        loadingView.visibility = View.VISIBLE
                        // The retry uses the same pfkId, and loadData reads the shop id again.
                        loadData()
                    }
        })

        // Rows are laid out and inflated with the application context rather than the activity.
        recyclerView.layoutManager = LinearLayoutManager(activity.applicationContext)
        // Each row shows the time and the count prefixed with "x", so nums 3 shows "x3".
        adapter = object : CommonAdapter<TicketDetailInfo>(activity.applicationContext, R.layout.listitem_ticket_buy, tickets) {
            override fun convert(holder: ViewHolder?, ticketInfo: TicketDetailInfo?, position: Int) {
                holder?.setText(R.id.tvUsedTime, ticketInfo?.datetime)
                holder?.setText(R.id.tvUsedNum, "x" + ticketInfo?.nums)
            }
        }
        // The wrapper shows empty_recycler_view while tickets is empty. Notify the wrapper, not
        // the inner adapter, so it can switch between the two.
        emptyWrapper = EmptyWrapper(adapter)
        emptyWrapper.setEmptyView(R.layout.empty_recycler_view)
        recyclerView.adapter = emptyWrapper
        return root
    }

    override fun loadData() {
        // When apiService is null, no request is made and none of the callbacks below run, so the
        // spinner and retry views stay as they are.
        apiService?.apply {
            getTicketDetail(requestTag, PreferenceUtils.getShopId(activity.applicationContext), pfkId, "2", object : ListCallback<TicketDetailInfo>(activity.applicationContext, TicketDetailInfo::class.java) {
                override fun onSuccess(list: MutableList<TicketDetailInfo>?) {
                    // A visible list marks that a load has succeeded, and the error handlers check
                    // this.
                    recyclerView.visibility = View.VISIBLE
                    // Clearing and then adding keeps the same list object the adapter holds. An
                    // empty result leaves the list empty, so the wrapper shows its empty view.
                    tickets.clear()
                    tickets.addAll(list!!)
                    emptyWrapper.notifyDataSetChanged()
                }

                override fun onParseError() {
                    super.onParseError()
                    // Retry appears only when no list has been shown yet. A later failure leaves
                    // the old rows in place.
                    if (recyclerView.visibility != View.VISIBLE) {
                        retryView.visibility = View.VISIBLE
                    }
                }

                override fun onError(call: Call, e: Exception, id: Int) {
                    super.onError(call, e, id)
                    // Same rule as onParseError: a network or server failure shows retry only
                    // before any load has succeeded.
                    if (recyclerView.visibility != View.VISIBLE) {
                        retryView.visibility = View.VISIBLE
                    }
                }

                override fun onAfter(id: Int) {
                    super.onAfter(id)
                    // Runs after both success and failure, so the spinner is always hidden here.
                    loadingView.visibility = View.GONE
                }

            })
        }
    }
}
