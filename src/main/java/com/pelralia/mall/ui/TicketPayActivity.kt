/*
 * Builds a payment screen from a cart list passed in the intent, adding one row per item and
 * showing a total rounded to two decimals. It also collects each item's pid and quantity into a
 * JSON array. On submit, that array goes to the payTicket API with the Alipay type code. The order
 * number and amount in the response start an AlipayTask, which posts its result back to
 * PayHandler. The handler reads the result status, shows a toast and closes the screen only on
 * success. payParams is filled once in initView and sent again on every submit.
 */
package com.pelralia.mall.ui

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.pelralia.mall.BaseActivity
import com.pelralia.mall.R
import com.pelralia.mall.api.ObjectCallback
import com.pelralia.mall.model.PayResultInfo
import com.pelralia.mall.model.TicketModel
import com.pelralia.mall.pay.AlipayTask
import com.pelralia.mall.pay.PayResultParser
import com.pelralia.mall.util.PreferenceUtils
import com.pelralia.mall.view.LoadingDialog
import com.pelralia.mall.view.ToastUtil
import kotlinx.android.synthetic.main.activity_ticket_pay.*
import java.lang.ref.WeakReference
import java.math.BigDecimal

class TicketPayActivity : BaseActivity() {

  /**
   * Created with the activity, so it already exists when AlipayTask needs a target for its result
   * message.
   */
  private val handler = PayHandler(this)

  /**
   * Holds one object per cart item, with pid and amount; the amount is stored as a string.
   */
  private val payParams = JSONArray()

  companion object {

    // PayHandler ignores every message whose what differs from this value.
    private val payResultWhat = AlipayTask.PAY_RESULT     //支付结果的回调

    private val WX = "21"         //微信支付

    // Sent as the pay type argument of payTicket.
    private val aliPayType = "22"        //支付宝支付

  }

  override fun initView(savedInstanceState: Bundle?) {
    setContentView(R.layout.activity_ticket_pay)
    supportActionBar!!.setDisplayHomeAsUpEnabled(true)

    //加载提货券列表，得到总金额和产品、数量、单位
    val carts = intent.getSerializableExtra("cart") as List<TicketModel.TicketInfo>
    // Each item adds number times price, so 2 units at price 12.50 add 25.0.
    var totalMoney = 0F     //记录总价格
    for (info in carts) {
      val itemView = layoutInflater.inflate(R.layout.item_product, ll_menu, false)
      val productNameView = itemView.findViewById(R.id.tv_product_name) as TextView
      val productCountView = itemView.findViewById(R.id.tv_count) as TextView
      val productMoneyView = itemView.findViewById(R.id.tv_money) as TextView
      productNameView.text = info.name
      // A count of 2 with unit "box" shows as "x2box".
      productCountView.text = "x" + info.number + info.unit
      productMoneyView.text = "￥" + info.price
      // price must be non-null and parse as a number, or this throws.
      totalMoney += info.number.toFloat() * info.price!!.toFloat()
      val params = JSONObject()
      params.put("pid", info.pid)
      params.put("amount", info.number.toString())
      payParams.add(params)
      ll_menu.addView(itemView)
    }
    val bigDecimal = BigDecimal(totalMoney.toDouble())
    // HALF_UP at scale 2 turns a sum such as 25.006 into 25.01 before it is displayed.
    totalMoney = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toFloat()
    tvMoney?.text = "￥" + totalMoney
    submit.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        //调用接口
        LoadingDialog.show(this@TicketPayActivity, "正在请求...")
        mApiService?.payTicket(
            requestTag,
            PreferenceUtils.getShopId(applicationContext),
            aliPayType,
            payParams.toString(),
            object : ObjectCallback<PayResultInfo>(applicationContext, PayResultInfo::class.java) {
              override fun onSuccess(info: PayResultInfo?) {
                val orderNumber: String? = info?.ordernumber
                val money: Double? = info?.pay_money
                // The payment uses the order number and pay_money returned by the server, not the
                // totalMoney computed locally.
                AlipayTask(
                    orderNumber,
                    money?.toFloat()!!,
                    handler,
                    this@TicketPayActivity,
                    "http://m.shop.example/alipay/pfkOrderNotify"
                ).pay("示例商城提货券订单")
              }

              override fun onAfter(id: Int) {
                super.onAfter(id)
                // After success and error alike the dialog is dismissed, so the user can submit
                // again.
                LoadingDialog.dismiss()
              }
            }
        )
      }
    })
  }

  inner class PayHandler(activity: Activity) : Handler() {
    private val activityRef = WeakReference<Activity>(activity)
    override fun handleMessage(msg: Message) {
      // If the activity has been collected, the message is dropped without a toast.
      val activity = activityRef.get()
      activity?.let {
        if (msg.what != payResultWhat) {
          return
        }
        val resultInfo = msg.obj as String // 支付返回的结果信息

        val resultStatus = PayResultParser(resultInfo).parseResultStatus()

        // Only "9000" finishes the screen; any other status leaves it open, so the user can submit
        // again.
        if (TextUtils.equals(resultStatus, "9000")) {
          ToastUtil.show(activity.applicationContext, "支付成功")
          this@TicketPayActivity.finish()
        } else {
          // 判断resultStatus 为非"9000"则代表可能支付失败
          // "8000"代表支付结果还在等待确认
          if (TextUtils.equals(resultStatus, "8000")) {
            ToastUtil.show(activity.applicationContext, "支付结果确认中")
          } else {
            ToastUtil.show(activity.applicationContext, "支付失败")
          }
        }
      }
    }
  }
}
