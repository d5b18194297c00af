/*
 * Lets the user pay an order that was created elsewhere: it reads a PayInfo from the launching
 * intent, shows its number and amount, and offers two payment rows whose clicks keep their radio
 * buttons mutually exclusive. Submitting sends the chosen type to payOrder, and the server's reply
 * decides the route: a non-positive pay_money goes straight to showPaid, otherwise a WxPayTask or
 * an AlipayTask starts. Only the Alipay task is given PayHandler, whose status string decides
 * between showPaid, a pending toast and a failure toast. showPaid posts a "pay_success" event,
 * opens OrderDetailActivity and finishes this screen.
 */
package com.pelralia.mall.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import com.alibaba.fastjson.JSONArray
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.pelralia.mall.BaseActivity
import com.pelralia.mall.R
import com.pelralia.mall.api.ObjectCallback
import com.pelralia.mall.pay.AlipayTask
import com.pelralia.mall.pay.PayResultParser
import com.pelralia.mall.pay.WxPayTask
import com.pelralia.mall.model.MessageEventOnlyCode
import com.pelralia.mall.model.PayInfo
import com.pelralia.mall.model.PayResultInfo
import com.pelralia.mall.view.LoadingDialog
import com.pelralia.mall.view.ToastUtil
import kotlinx.android.synthetic.main.activity_pay.*
import org.greenrobot.eventbus.EventBus
import java.lang.ref.WeakReference
import java.math.BigDecimal

/**
 * 订单支付界面
 */
class OrderPayActivity: BaseActivity() {

    private var payInfo: PayInfo ?= null

    /**
     * Built on first access rather than with the activity; in this file only the WeChat branch of
     * payOrder reads it.
     */
    val msgApi by lazy { WXAPIFactory.createWXAPI(this, null) }
    /**
     * Created during construction, so the Handler binds to the looper of the thread that creates
     * the activity.
     */
    private val handler = PayHandler(this)

    companion object {
        // PayHandler ignores any message whose what differs from this value.
        private var msgWhat = AlipayTask.PAY_RESULT
        // Sent to the server as a one-element JSON array, e.g. ["21"] when the WeChat row is
        // checked.
        private var wxPayType = "21"
        private var alipayType = "22"
    }

    override fun initView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_pay)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The non-null cast throws if the extra is absent or is not a PayInfo, so callers must put
        // it under "payInfo", as PreOrderActivity does.
        payInfo = intent.getSerializableExtra("payInfo") as PayInfo
        tvOrderNumber.text = payInfo?.ordernumber
        tvMoney.text = "￥${payInfo?.money}"

        ll_wx.setOnClickListener {
            rb_wx.isChecked = true
            rb_alipay.isChecked = false
        }

        ll_alipay.setOnClickListener {
            rb_wx.isChecked = false
            rb_alipay.isChecked = true
        }

        submit.setOnClickListener {
            val jsonArray = JSONArray()
            // Any state other than the WeChat button being checked sends the alipay type.
            if (rb_wx.isChecked) {
                jsonArray.add(wxPayType)
            }else {
                jsonArray.add(alipayType)
            }
            // The dialog stays up until onAfter in payOrder dismisses it.
            LoadingDialog.show(this, "正在提交...")
            payOrder(jsonArray.toString())
        }
    }

    private fun payOrder(paytype: String){
        apiService?.payOrder(requestTag, payInfo?.ordernumber, paytype, object : ObjectCallback<PayResultInfo>(applicationContext, PayResultInfo::class.java){
            override fun onSuccess(info: PayResultInfo?) {
                // The !! throws if the reply or its pay_money is null.
                val payMoney = info?.pay_money!!
                // A pay_money of zero or less means nothing is left to pay, so success is
                // announced without starting a payment task, and the order detail opens as after
                // a paid one.
                if (payMoney <= 0){
                    showPaid()
                }else {
                    if (rb_wx.isChecked) {
                        // The trade number appends the amount in cents, rounded half up: a
                        // pay_money of 19.9 gives 1989.9999999999998, which rounds to 1990, so
                        // order A1 becomes A1_1990.
                        val wxPayTask = WxPayTask(this@OrderPayActivity, payInfo?.ordernumber + "_" + BigDecimal(payMoney * 100).setScale(0, BigDecimal.ROUND_HALF_UP).toInt(), payMoney.toFloat(), msgApi, "http://m.shop.example/wxpay/storeNotify")
                        wxPayTask.execute()
                    } else if (rb_alipay.isChecked) {
                        // Unlike the WeChat task, this one is given the handler, so its result
                        // arrives through PayHandler.
                        val aliPayTask = AlipayTask(payInfo?.ordernumber, payMoney.toFloat(), handler, this@OrderPayActivity, "http://m.shop.example/alipay/storeApiNotify")
                        aliPayTask.pay("示例商城订单")
                    }
                }
            }

            override fun onAfter(id: Int) {
                // Runs after the request ends, so the dialog closes on success and on failure
                // alike.
                super.onAfter(id)
                LoadingDialog.dismiss()
            }
        })
    }

    /** Announces the payment, opens the order detail and closes this screen. */
    private fun showPaid() {
        ToastUtil.show(applicationContext, "支付成功")
        EventBus.getDefault().post(MessageEventOnlyCode("pay_success"))
        val intent = Intent(this, OrderDetailActivity::class.java)
        intent.putExtra("order_id", payInfo?.order_id)
        startActivity(intent)
        finish()
    }

    inner class PayHandler(activity: Activity) : Handler() {
        private val activityRef: WeakReference<Activity>

        init {
            activityRef = WeakReference<Activity>(activity)
        }

        override fun handleMessage(msg: Message) {
            // A cleared reference means the activity was collected, and the message is dropped.
            val activity = activityRef.get()
            if (activity != null) {
                if (msg.what == msgWhat) {
                    val rawResult = msg.obj as String
                    val payResponse = PayResultParser(rawResult)
                    // A status of 9000 leads to showPaid; 8000 only shows a pending toast and
                    // leaves the screen open; every other status, null included, shows a failure
                    // toast.
                    val payResult = payResponse.parseResultStatus()
                    if (TextUtils.equals(payResult, "9000")) {
                        showPaid()
                    } else if (TextUtils.equals(payResult, "8000")) {
                        ToastUtil.show(activity.applicationContext, "支付结果确认中")
                    } else {
                        ToastUtil.show(activity.applicationContext, "支付失败")
                    }
                }
            }
        }
    }

}
