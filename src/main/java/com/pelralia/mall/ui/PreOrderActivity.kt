/*
 * Previews an order built from cart items before the order is created. initView turns the cart
 * passed in the intent into a JSON product list and reads the delivery time, id and remark, which
 * go with that same list in both server calls. loadPreOrder runs once on start to fetch prices,
 * address and food tickets, and createOrder runs when the user submits. A failed or unparsable
 * preview shows a retry view that reloads with the same list. A created order is handed to
 * OrderPayActivity as its PayInfo, after which this screen closes.
 */
package com.pelralia.mall.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.pelralia.mall.BaseActivity
import com.pelralia.mall.R
import com.pelralia.mall.api.ObjectCallback
import com.pelralia.mall.model.CartInfo
import com.pelralia.mall.model.MessageEventOnlyCode
import com.pelralia.mall.model.PayInfo
import com.pelralia.mall.model.PreOrderModel
import com.pelralia.mall.util.PreferenceUtils
import com.pelralia.mall.view.LoadingDialog
import kotlinx.android.synthetic.main.activity_pre_order.*
import okhttp3.Call
import org.greenrobot.eventbus.EventBus

/**
 * 订单预览界面
 */
class PreOrderActivity : BaseActivity() {

    private var cartList: List<CartInfo>? = null
    private var deliverTime: String ?= null
    private var deliverId: String ?= null
    private var remark: String ?= null
    private var deliverType: String ?= null

    override fun initView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_pre_order)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The unchecked cast relies on the caller passing a serializable List<CartInfo> under
        // "cart"; a missing extra makes the non-null cast throw.
        cartList = intent.getSerializableExtra("cart") as List<CartInfo>
        // Each cart item becomes an object with pid and a formats array of pf_id/amount pairs, so
        // an item with pid 5 and two formats yields one object whose formats array holds two
        // entries.
        val productList = JSONArray()
        for (cartInfo in cartList!!) {
            val product = JSONObject()
            product.put("pid", cartInfo.pid)

            val productFormat = JSONArray()
            for (cartFormat in cartInfo.formats){
                val format = JSONObject()
                format.put("pf_id", cartFormat.pf_id)
                format.put("amount", cartFormat.amount)
                productFormat.add(format)
            }

            product.put("formats", productFormat)
            productList.add(product)
        }

        // Only deliverTime, deliverId and remark are sent to the server; deliverType is only
        // displayed.
        deliverTime = intent.getStringExtra("deliverTime")
        deliverType = intent.getStringExtra("deliverType")
        deliverId = intent.getStringExtra("deliverId")
        remark = intent.getStringExtra("remark")
        tvDate.text = deliverTime
        tvDeliver.text = deliverType
        tvRemark.text = remark



        // Retry hides itself and shows the loading view again; onError or onParseError of the new
        // request brings it back.
        tv_retry.setOnClickListener {
            tv_retry.visibility = View.GONE
            loading.visibility = View.VISIBLE
            loadPreOrder(productList.toString())
        }

        submit.setOnClickListener {
            LoadingDialog.show(this, "正在生成订单...")
            createOrder(productList.toString())
        }


        // Initial preview load; the content container is made visible only in its onSuccess.
        loadPreOrder(productList.toString())
    }

    private fun createOrder(productList: String) {
        // Sends the shop id from preferences together with the same delivery fields and product
        // list that the preview used.
        apiService?.saveOrder(requestTag, PreferenceUtils.getShopId(applicationContext), deliverTime, deliverId, remark, productList, object : ObjectCallback<PayInfo>(applicationContext, PayInfo::class.java){
            override fun onSuccess(info: PayInfo?) {
                // The "create_order" event is posted before the pay screen opens, and finish()
                // removes this preview from the back stack.
                EventBus.getDefault().post(MessageEventOnlyCode("create_order"))
                val intent = Intent(this@PreOrderActivity, OrderPayActivity::class.java)
                intent.putExtra("payInfo", info)
                startActivity(intent)
                finish()
            }

            override fun onAfter(id: Int) {
                super.onAfter(id)
                LoadingDialog.dismiss()
            }
        })
    }

    private fun loadPreOrder(productList: String){
        apiService?.preOrder(requestTag, PreferenceUtils.getShopId(applicationContext), deliverTime, deliverId, remark, productList, object : ObjectCallback<PreOrderModel>(applicationContext, PreOrderModel::class.java){
            override fun onSuccess(model: PreOrderModel?) {
                container.visibility = View.VISIBLE

                tvNameAndMobile.text = "${model?.linkman}: ${model?.mobile}"
                tvAddress.text = "送货地址：${model?.address}"
                tvProductMoney.text = "￥${model?.productmoney}"
                tvDeliverFee.text = "￥${model?.delivermoney}"
                tvDiscountMoney.text = "￥${model?.discountmoney}"
                tvSumMoney.text = "￥${model?.summoney}"

                // The !! throws if productdata is null, after the container has already been made
                // visible.
                showProducts(model?.productdata!!)

                // foodticket must be non-null; an empty list hides the ticket section instead of
                // showing pfk_money.
                val ticketList = model.foodticket!!
                if (ticketList.isNotEmpty()){
                    ticket.visibility = View.VISIBLE
                    showTickets(model.foodticket!!)
                    tvTicketMoney.text = "-￥${model.pfk_money}"
                }else {
                    ticket.visibility = View.GONE
                }
            }

            override fun onAfter(id: Int) {
                super.onAfter(id)
                // Runs after every request, initial or retried, so the loading view is hidden on
                // both success and failure.
                loading.visibility = View.GONE
            }

            override fun onError(call: Call, e: Exception, id: Int) {
                super.onError(call, e, id)
                tv_retry.visibility = View.VISIBLE
            }

            override fun onParseError() {
                super.onParseError()
                tv_retry.visibility = View.VISIBLE
            }
        })
    }

    /**
     * 显示商品列表
     */
    private fun showProducts(productlist: List<PreOrderModel.ProductData>) {
        // Clearing first keeps a retried load from appending rows to those of an earlier one.
        ll_menu.removeAllViews()
        for (model in productlist) {
            val view = layoutInflater.inflate(R.layout.item_product, ll_menu, false)
            val productName = view.findViewById<TextView>(R.id.tv_product_name)
            val format = view.findViewById<TextView>(R.id.tv_format)
            val amount = view.findViewById<TextView>(R.id.tv_count)
            val money = view.findViewById<TextView>(R.id.tv_money)
            productName.text = model.name
            format.text = "规格: " + model.format
            // Amount and unit are joined without a space, so 2 and kg give x2kg.
            amount.text = "x" + model.amount + model.unit
            money.text = "￥" + model.money
            ll_menu.addView(view)
        }
    }

    /**
     * 显示食品券列表
     */
    private fun showTickets(ticketlist: List<PreOrderModel.TicketData>) {
        ll_ticket.removeAllViews()
        for (model in ticketlist) {
            // Reuses the product row layout; ll_menu only supplies layout parameters because
            // attachToRoot is false, and the row is added to ll_ticket.
            val view = layoutInflater.inflate(R.layout.item_product, ll_menu, false)
            val productName = view.findViewById<TextView>(R.id.tv_product_name)
            val format = view.findViewById<TextView>(R.id.tv_format)
            val amount = view.findViewById<TextView>(R.id.tv_count)
            val money = view.findViewById<TextView>(R.id.tv_money)
            // Tickets have no format, so that field is hidden and no unit is appended to the
            // count.
            format.visibility = View.GONE
            productName.text = model.name
            amount.text = "x" + model.amount
            money.text = "￥" + model.money
            ll_ticket.addView(view)
        }
    }
}
