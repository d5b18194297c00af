/*
 * Shows the orders of one status value from the fragment arguments, fetched from the API for the
 * current shop. onCreate reads that status and builds the request tag. createView then inflates
 * the views, registers with EventBus, builds the adapter inside an EmptyWrapper and starts the
 * first load. loadOrders switches the loading, retry and list views from its callbacks and
 * replaces the shared orders list on success. A cancel_order or finish_order event triggers a
 * reload, and the EventBus registration from createView is undone in onDestroyView, so the two
 * must stay paired.
 */
package com.pelralia.mall.ui.cart

import android.content.Intent
import android.graphics.Color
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
import com.pelralia.mall.model.MessageEventOnlyCode
import com.pelralia.mall.model.OrderInfo
import com.pelralia.mall.ui.OrderDetailActivity
import com.pelralia.mall.util.PreferenceUtils
import okhttp3.Call
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OrderStatusFragment : BaseFragment() {

    /**
     * Status filter sent to the API as a string; stays -1 when the arguments lack a "status" key.
     */
    private var status: Int = 0

    private lateinit var loadingView: View
    private lateinit var retryView: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var orderAdapter: CommonAdapter<OrderInfo>
    /**
     * Owned by the fragment and handed to the adapter, so it must be changed in place rather than
     * reassigned for the adapter to see new rows.
     */
    private val orders = ArrayList<OrderInfo>()
    private lateinit var emptyWrapper: EmptyWrapper<TextView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = arguments.getInt("status", -1)
        // Includes the status so instances showing different statuses get different tags.
        requestTag = "OrderStatusFragment$status"
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_order_status, container, false)
        // Paired with the unregister in onDestroyView; moving either one breaks the balance when
        // the view is recreated.
        EventBus.getDefault().register(this)
        loadingView = root.findViewById(R.id.loading)
        retryView = root.findViewById(R.id.tv_retry)
        recyclerView = root.findViewById(R.id.recyclerView) as RecyclerView
        retryView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Swaps retry for the spinner before reloading, and onAfter hides the spinner
                // again.
                retryView.visibility = View.GONE
                loadingView.visibility = View.VISIBLE
                loadOrders()
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(activity.applicationContext)
        orderAdapter = object : CommonAdapter<OrderInfo>(
                activity.applicationContext, R.layout.listitem_order_list, orders
        ) {
            override fun convert(holder: ViewHolder?, order: OrderInfo?, position: Int) {
                holder?.setText(R.id.tv_order_id, "订单号：${order?.ordernumber}")
                holder?.setText(R.id.tv_shipping_type, order?.delivertype_label)
                holder?.setText(R.id.tv_shipping_time, order?.delivertime)
                holder?.setText(R.id.tv_total_price, "￥${order?.money}")

                // Holders are reused, so the default color is set on every bind before a status
                // may override it.
                val tvStatus = holder?.getView(R.id.tv_order_status) as TextView?
                tvStatus?.setTextColor(Color.parseColor("#FE7400"))
                val status = order?.status

                // Example: status 20, 50 and 60 share color #179520, 10 and 80 share #CCCCCC, and
                // 5 keeps the default orange.
                if (status == 5) {
                    tvStatus?.text = "未支付"
                } else if (status == 10) {
                    tvStatus?.text = "未审核"
                    tvStatus?.setTextColor(Color.parseColor("#CCCCCC"))
                } else if (status == 20) {
                    tvStatus?.text = "已审核"
                    tvStatus?.setTextColor(Color.parseColor("#179520"))
                } else if (status == 50) {
                    tvStatus?.text = "已配货"
                    tvStatus?.setTextColor(Color.parseColor("#179520"))
                } else if (status == 60) {
                    tvStatus?.text = "已完成"
                    tvStatus?.setTextColor(Color.parseColor("#179520"))
                } else if (status == 80) {
                    tvStatus?.text = "已取消"
                    tvStatus?.setTextColor(Color.parseColor("#CCCCCC"))
                }

                holder?.getView<View>(R.id.llDetail)?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent = Intent(activity, OrderDetailActivity::class.java)
                        // The detail screen reads the order id under the key "order_id".
                        intent.putExtra("order_id", order?.order_id)
                        startActivity(intent)
                    }
                })
            }
        }
        // Shows empty_recycler_view while orders is empty, so change notifications go to this
        // wrapper, not to orderAdapter.
        emptyWrapper = EmptyWrapper(orderAdapter)
        emptyWrapper.setEmptyView(R.layout.empty_recycler_view)
        recyclerView.adapter = emptyWrapper
        loadOrders()
        return root
    }

    /**
     * Left empty because createView already starts the load through loadOrders.
     */
    override fun loadData() {
    }

    private fun loadOrders() {
        apiService?.getOrderList(requestTag, PreferenceUtils.getShopId(activity.applicationContext),
                status.toString(), object : ListCallback<OrderInfo>(
                activity.applicationContext, OrderInfo::class.java) {
            override fun onError(call: Call, e: Exception, id: Int) {
                super.onError(call, e, id)
                // Retry appears only while the list has never been shown; once a load has
                // succeeded, later failures keep the old rows on screen.
                if (recyclerView.visibility != View.VISIBLE) {
                    retryView.visibility = View.VISIBLE
                }
            }

            override fun onParseError() {
                super.onParseError()
                // Same rule as onError: parse failures offer retry only before the first
                // successful load.
                if (recyclerView.visibility != View.VISIBLE) {
                    retryView.visibility = View.VISIBLE
                }
            }

            override fun onSuccess(list: MutableList<OrderInfo>?) {
                recyclerView.visibility = View.VISIBLE
                // Clearing first makes a reload after an event replace the rows instead of
                // duplicating them.
                orders.clear()
                orders.addAll(list!!)
                emptyWrapper.notifyDataSetChanged()
            }

            override fun onAfter(id: Int) {
                super.onAfter(id)
                // Hides the spinner for the first load as well as for retries.
                loadingView.visibility = View.GONE
            }
        })
    }

    // 该方法为接收到消息时调用
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEventOnlyCode) {
        // Only these two codes reload the list; other codes are ignored. MAIN delivery keeps the
        // view updates on the UI thread.
        if (event.getCode() == "cancel_order" || event.getCode() == "finish_order") {
            loadOrders()
        }
    }

    override fun onDestroyView() {
        // Unregisters before the view is torn down, so later events cannot touch the views of a
        // destroyed view.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

}
