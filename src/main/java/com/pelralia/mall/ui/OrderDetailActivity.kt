/*
 * Shows one order fetched from the server and offers actions that depend on the order's status.
 * initView wires every button, reads the order id from the launching intent and calls
 * loadOrderDetail, whose success callback fills the views, stores the order number and switches
 * the pay, feedback and delivery rows on or off. Cancel, pay, complete, feedback and AbsentInfo
 * requests all go through mApiService with the shared requestTag, and each one closes
 * LoadingDialog in its onAfter callback. Cancel and complete reload the details and post an
 * EventBus code, while pay, feedback and the AbsentInfo list open other activities with the data
 * that came back.
 */
package com.pelralia.mall.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.pelralia.mall.BaseActivity
import com.pelralia.mall.R
import com.pelralia.mall.api.JsonFieldCallback
import com.pelralia.mall.api.ListCallback
import com.pelralia.mall.api.ObjectCallback
import com.pelralia.mall.model.AbsentInfo
import com.pelralia.mall.model.MessageEventOnlyCode
import com.pelralia.mall.model.OrderDetailModel
import com.pelralia.mall.model.PayInfo
import com.pelralia.mall.model.ProductModel
import com.pelralia.mall.util.PreferenceUtils
import com.pelralia.mall.view.ConfirmDialog
import com.pelralia.mall.view.LoadingDialog
import com.pelralia.mall.view.ToastUtil
import kotlinx.android.synthetic.main.activity_order_detail.*
import okhttp3.Call
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import java.io.Serializable

/**
 * 订单明细
 */
class OrderDetailActivity : BaseActivity() {

    /**
     * Read from the "order_id" intent extra in initView and sent with the detail, AbsentInfo and
     * feedback requests.
     */
    private var orderId: String? = null
    /**
     * Set only by a successful detail load, and the cancel, pay and complete requests send this
     * value, so it stays null until a load has succeeded.
     */
    private var orderNumber: String? = null
    /**
     * Built on the first cancel tap and reused on later taps, so its click listener is attached
     * once.
     */
    private var cancelDialog: ConfirmDialog? = null

    override fun initView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_order_detail)
        val actionBar = supportActionBar
        // The !! throws if the activity's theme provides no action bar.
        actionBar!!.setDisplayHomeAsUpEnabled(true)

        // Retry only appears after a failed first load, so hiding it and showing the spinner again
        // restores the state the screen had before that load.
        tv_retry.setOnClickListener {
            tv_retry.visibility = View.GONE
            loading.visibility = View.VISIBLE
            loadOrderDetail()
        }

        cancel.setOnClickListener {
            if (cancelDialog == null) {
                cancelDialog = ConfirmDialog(this@OrderDetailActivity, R.style.QQStyle, "", "",
                        View.OnClickListener {
                            // The confirm dialog closes before the loading dialog opens, and
                            // cancelOrder's onAfter closes the loading dialog once the request
                            // finishes.
                            cancelDialog!!.dismiss()
                            LoadingDialog.show(this@OrderDetailActivity, "正在取消订单...")
                            cancelOrder()
                        })
            }
            cancelDialog!!.show()
        }

        toPay.setOnClickListener {
            // The loading dialog opens here rather than in an onBefore callback, and requestPay's
            // onAfter closes it; toComplaint follows the same pattern below.
            LoadingDialog.show(this@OrderDetailActivity, "")
            requestPay()
        }

        feedback.setOnClickListener {
            LoadingDialog.show(this@OrderDetailActivity, "")
            toComplaint()
        }


        // The click lambdas read orderId when they run rather than when they are created, so
        // setting it after they are wired is enough. loadOrderDetail needs it, so this line must
        // come before the call below.
        orderId = intent.getStringExtra("order_id")

        loadOrderDetail()

        tv_absent.setOnClickListener {
            if (mApiService != null) {
                mApiService!!.getOrderProducts(requestTag, orderId, object : ListCallback<AbsentInfo>(applicationContext, AbsentInfo::class.java) {
                    override fun onBefore(request: Request?, id: Int) {
                        super.onBefore(request, id)
                        LoadingDialog.show(this@OrderDetailActivity)
                    }

                    override fun onAfter(id: Int) {
                        super.onAfter(id)
                        LoadingDialog.dismiss()
                    }

                    override fun onSuccess(list: List<AbsentInfo>?) {
                        // The list is copied into an ArrayList so it can go through putExtra as a
                        // Serializable. The !! throws if the callback delivers null.
                        val infoList = ArrayList<AbsentInfo>()
                        infoList.addAll(list!!)
                        val absentIntent = Intent(this@OrderDetailActivity, ProductAbsentActivity::class.java)
                        absentIntent.putExtra("data", infoList)
                        absentIntent.putExtra("order_id", orderId)
                        startActivity(absentIntent)
                    }


                })
            }
        }
        tv_finish.setOnClickListener {
            if (mApiService != null) {
                // Completion is keyed by orderNumber from the loaded details, not by orderId from
                // the intent.
                mApiService!!.completeOrder(requestTag, orderNumber, object : JsonFieldCallback(applicationContext, "message") {

                    override fun onBefore(request: Request?, id: Int) {
                        super.onBefore(request, id)
                        LoadingDialog.show(this@OrderDetailActivity,"")
                    }

                    override fun onAfter(id: Int) {
                        super.onAfter(id)
                        LoadingDialog.dismiss()
                    }

                    override fun onSuccess(s: String?) {
                        ToastUtil.show(applicationContext, s)

                        // Reloading refreshes the status-dependent rows, and the "finish_order"
                        // code goes to any EventBus subscribers.
                        loadOrderDetail()
                        EventBus.getDefault().post(MessageEventOnlyCode("finish_order"))
                    }
                })
            }
        }
    }

    private fun loadOrderDetail() {
        if (mApiService != null) {
            // The shop id stored in preferences is sent along with orderId.
            mApiService!!.getOrderDetail(requestTag, PreferenceUtils.getShopId(applicationContext), orderId, object : ObjectCallback<OrderDetailModel>(applicationContext, OrderDetailModel::class.java) {

                override fun onError(call: Call, exception: Exception, id: Int) {
                    super.onError(call, exception, id)

                    // If an earlier load already filled the container, a failed refresh keeps the
                    // old data on screen and does not show the retry button.
                    if (container.visibility != View.VISIBLE) {
                        tv_retry.visibility = View.VISIBLE
                    }
                }

                override fun onParseError() {
                    super.onParseError()
                    if (container.visibility != View.VISIBLE) {
                        tv_retry.visibility = View.VISIBLE
                    }
                }

                override fun onAfter(id: Int) {
                    super.onAfter(id)
                    // onAfter runs after both success and failure, so the spinner ends up hidden
                    // either way.
                    loading.visibility = View.GONE
                }

                override fun onSuccess(data: OrderDetailModel) {
                    container.visibility = View.VISIBLE
                    orderNumber = data.ordernumber
                    tvOrderNumber.text = data.ordernumber
                    tvLinkman.text = data.linkman
                    tvMobile.text = data.mobile
                    tvAddress.text = data.address
                    tvDeliverType.text = data.delivertype_label
                    if ("" == data.delivertype_id) {
                        llDeliverTime.visibility = View.VISIBLE
                        tvDeliverTime.text = data.delivertime
                    } else {
                        llDeliverTime.visibility = View.GONE
                    }
                    tvVehicleNumber.text = data.vehiclenumber
                    tvDriverName.text = data.drivername
                    tvDriverMobile.text = data.drivermobile
                    tvRemark.text = data.remark
                    // All three action rows are hidden first, so after a reload that changed the
                    // status no row from the old status stays visible. The when below reopens at
                    // most one of them.
                    llPay.visibility = View.GONE
                    llFeedback.visibility = View.GONE
                    ll_deliver.visibility = View.GONE
                    // Status 5 shows the pay row, 50 shows the delivery row and 60 shows the
                    // feedback row. 10, 20, 80 and any other value leave all three hidden.
                    when (data.status) {
                        5
                        -> {
                            tvStatus.text = ""
                            llPay.visibility = View.VISIBLE
                        }
                        10
                        -> {
                            tvStatus.text = ""
                        }
                        20
                        -> {
                            tvStatus.text = ""
                        }
                        50
                        -> {
                            ll_deliver.visibility = View.VISIBLE
                            tvStatus.text = ""
                        }
                        60
                        -> {
                            tvStatus.text = ""
                            llFeedback.visibility = View.VISIBLE
                        }
                        80
                        -> {
                            tvStatus.text = ""

                        }
                        else
                        -> {
                            tvStatus.text = ""
                        }
                    }

                    // Concatenating with "" turns the amount into text, so 12.5 becomes "12.5".
                    // The !! throws if the server left the field out.
                    tvProductMoney.text = "" + data.productmoney!!
                    tvDeliverFee.text = "" + data.delivermoney!!
                    tvDiscountMoney.text = "" + data.discountmoney!!
                    tvSum.text = "" + data.summoney!!
                    renderProducts(data.productdata!!)

                    // The ticket section and its money line appear only when the list has entries.
                    // A null list throws at the !!.
                    if (data.foodtickets!!.isNotEmpty()) {
                        ticket.visibility = View.VISIBLE
                        renderTickets(data.foodtickets!!)
                        tvTicketMoney.text = "" + data.pft_money
                    } else {
                        ticket.visibility = View.GONE
                    }
                }
            })
        }
    }

    private fun renderProducts(list: List<OrderDetailModel.ProductBean>) {
        // Clearing first stops a reload from adding a second copy of every row.
        llMenu.removeAllViews()
        for (productBean in list) {
            val view = layoutInflater.inflate(R.layout.item_product, llMenu, false)
            val productName = view.findViewById(R.id.tv_product_name) as TextView
            val format = view.findViewById(R.id.tv_format) as TextView
            val count = view.findViewById(R.id.tv_count) as TextView
            val money = view.findViewById(R.id.tv_money) as TextView
            productName.text = productBean.name
            format.text = "" + productBean.format
            // Amount and unit are joined with no space between them, so 3 and "box" become "3box".
            count.text = "" + productBean.amount + productBean.unit
            money.text = "" + productBean.money
            llMenu.addView(view)
        }
    }

    private fun renderTickets(list: List<OrderDetailModel.TicketItemBean>) {
        // Clearing first means a reload replaces the ticket rows instead of appending to them.
        ll_ticket.removeAllViews()
        for (bean in list) {
            val view = layoutInflater.inflate(R.layout.item_product, llMenu, false)
            val productName = view.findViewById(R.id.tv_product_name) as TextView
            val format = view.findViewById(R.id.tv_format) as TextView
            // Ticket rows reuse the product row layout but hide the format field, since tickets
            // carry no format.
            format.visibility = View.GONE
            val count = view.findViewById(R.id.tv_count) as TextView
            val money = view.findViewById(R.id.tv_money) as TextView
            productName.text = bean.name
            count.text = "" + bean.amount
            money.text = "" + bean.money
            ll_ticket.addView(view)
        }
    }

    private fun cancelOrder() {
        if (mApiService != null) {
            // No onBefore is overridden here because the confirm click has already opened the
            // loading dialog. A successful cancel reloads the details and posts "cancel_order" to
            // EventBus subscribers.
            mApiService!!.cancelOrder(requestTag, orderNumber, object : JsonFieldCallback(applicationContext, "message") {

                override fun onSuccess(s: String?) {
                    ToastUtil.show(applicationContext, s)
                    loadOrderDetail()
                    EventBus.getDefault().post(MessageEventOnlyCode("cancel_order"))
                }

                override fun onAfter(id: Int) {
                    super.onAfter(id)
                    LoadingDialog.dismiss()
                }
            })

        }
    }

    private fun requestPay() {
        if (mApiService != null) {
            // The returned PayInfo is handed to OrderPayActivity under the "payInfo" key, and the
            // loading dialog closes whether or not the request succeeds.
            mApiService!!.toPay(requestTag, orderNumber, object : ObjectCallback<PayInfo>(applicationContext, PayInfo::class.java) {

                override fun onSuccess(info: PayInfo?) {
                    val intent = Intent(this@OrderDetailActivity, OrderPayActivity::class.java)
                    intent.putExtra("payInfo", info)
                    startActivity(intent)
                }

                override fun onAfter(id: Int) {
                    super.onAfter(id)
                    LoadingDialog.dismiss()
                }
            })
        }
    }

    fun toComplaint() {
        if (mApiService != null) {
            // The feedback request sends the shop id and orderId. On success it opens
            // ProductFeedbackActivity with the returned products as a Serializable extra, together
            // with the order id.
            mApiService!!.applyFeedback(requestTag, PreferenceUtils.getShopId(applicationContext), orderId,
                    object : ObjectCallback<ProductModel>(applicationContext, ProductModel::class.java) {
                        override fun onSuccess(model: ProductModel?) {
                            val intent = Intent(this@OrderDetailActivity, ProductFeedbackActivity::class.java)
                            intent.putExtra("products", model?.products as Serializable)
                            intent.putExtra("order_id", orderId)
                            startActivity(intent)
                        }

                        override fun onAfter(id: Int) {
                            super.onAfter(id)
                            LoadingDialog.dismiss()
                        }
                    })
        }
    }
}
