/*
 * Shows the ticket order records for an id passed in the fragment arguments, fetched from the API,
 * with loading and retry views around the list. onCreate reads the id, and createView builds the
 * views, wires the retry button and attaches an adapter over the shared tickets list, wrapped in
 * an EmptyWrapper. createView then starts the first request, and the callback refills tickets in
 * place and refreshes the wrapper. loadData is empty, so requests start only from createView and
 * from the retry click.
 */
package com.pelralia.mall.ui.cart

import android.content.Intent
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
import com.pelralia.mall.ui.OrderDetailActivity
import com.pelralia.mall.util.PreferenceUtils
import okhttp3.Call

class TicketOrderFragment : BaseFragment() {

    private lateinit var loading: View
    private lateinit var tv_retry: View
    private lateinit var recyclerView: RecyclerView

    private lateinit var adapter: CommonAdapter<TicketDetailInfo>
    private lateinit var emptyWrapper: EmptyWrapper<TextView>

    /**
     * Read once in onCreate and passed unchanged to each request; it is null when the arguments
     * carry no "pfk_id".
     */
    private var pfkId: String? = null
    /**
     * The adapter holds this same list instance, so onSuccess clears and refills it rather than
     * assigning a new list.
     */
    private val tickets = ArrayList<TicketDetailInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pfkId = arguments.getString("pfk_id")
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_order_status, container, false)
        loading = root.findViewById(R.id.loading)
        tv_retry = root.findViewById(R.id.tv_retry)
        recyclerView = root.findViewById(R.id.recyclerView) as RecyclerView

        // Swaps the retry view for the loading view before reloading; onAfter hides the loading
        // view again when the request ends.
        tv_retry.setOnClickListener {
            tv_retry.visibility = View.GONE
            loading.visibility = View.VISIBLE
            loadTickets()
        }

        recyclerView.layoutManager = LinearLayoutManager(activity.applicationContext)
        adapter = object : CommonAdapter<TicketDetailInfo>(
            activity.applicationContext, R.layout.listitem_ticket_consume, tickets) {
            // Binds one row, and tapping its detail area opens OrderDetailActivity with that
            // item's order_id.
            override fun convert(holder: ViewHolder?, item: TicketDetailInfo?, position: Int) {
                holder?.setText(R.id.textViewTitle,
                    "\u8ba2\u5355\u53f7\uff1a${item?.ordernumber}")
                holder?.setText(R.id.textViewDateTime, item?.datetime)
                holder?.setText(R.id.textViewTicketsNum,
                    "x${item?.nums}")
                holder?.getView<View>(R.id.llDetail)?.setOnClickListener {
                    val intent = Intent(activity, OrderDetailActivity::class.java)
                    intent.putExtra("order_id", item?.order_id)
                    startActivity(intent)
                }
            }
        }
        // The wrapper is the adapter attached to the RecyclerView and shows the empty layout when
        // tickets is empty, so change notifications go to it and not to the inner adapter.
        emptyWrapper = EmptyWrapper(adapter)
        emptyWrapper.setEmptyView(R.layout.empty_recycler_view)
        recyclerView.adapter = emptyWrapper

        loadTickets()

        return root
    }

    override fun loadData() {
    }

    private fun loadTickets() {
        apiService?.getTicketDetail(requestTag,
            PreferenceUtils.getShopId(activity.applicationContext),
            pfkId, "1",
            object : ListCallback<TicketDetailInfo>(
                activity.applicationContext, TicketDetailInfo::class.java) {
                override fun onError(call: Call, e: Exception, id: Int) {
                    super.onError(call, e, id)
                    // Retry is offered only while the list is not visible, so once a load has
                    // succeeded, a later failure leaves the old rows on screen.
                    if (recyclerView.visibility != View.VISIBLE)
                        tv_retry.visibility = View.VISIBLE
                }

                override fun onParseError() {
                    super.onParseError()
                    // Same rule as onError, applied when the response cannot be parsed.
                    if (recyclerView.visibility != View.VISIBLE)
                        tv_retry.visibility = View.VISIBLE
                }

                override fun onSuccess(list: List<TicketDetailInfo>?) {
                    // Making the list visible here is what turns off the retry offer for later
                    // failures.
                    recyclerView.visibility = View.VISIBLE
                    tickets.clear()
                    tickets.addAll(list!!)
                    emptyWrapper.notifyDataSetChanged()
                }

                override fun onAfter(id: Int) {
                    super.onAfter(id)
                    loading.visibility = View.GONE
                }
            })
    }
}
