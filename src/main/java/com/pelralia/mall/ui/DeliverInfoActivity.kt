/*
 * Collects a delivery date and a delivery method for an order and hands them to PreOrderActivity.
 * initView wires the buttons and calls loadDeliverInfo, whose success callback fills the date list
 * and the parallel delivers/deliverTypes lists and shows the contact and address. Each picker
 * opens a fresh wheel dialog over one of those lists, and its OK button turns the wheel's position
 * into the chosen values that the Next button checks. The activity listens on EventBus from
 * initView until onDestroy and closes itself when a "create_order" event arrives.
 */
package com.pelralia.mall.ui

import android.app.Dialog
import android.os.Bundle
import android.support.v4.widget.ContentLoadingProgressBar
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.pelralia.mall.BaseActivity
import com.pelralia.mall.R
import com.pelralia.mall.api.ObjectCallback
import com.pelralia.mall.model.DeliverModel
import com.pelralia.mall.model.MessageEventOnlyCode
import com.pelralia.mall.util.PreferenceUtils
import com.pelralia.mall.view.ToastUtil
import com.pelralia.mall.view.WheelView

import okhttp3.Call

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DeliverInfoActivity: BaseActivity() {

    /**
     * Last wheel positions, already shifted back to zero-based list indexes; both start at 0, so
     * pressing OK without scrolling picks the first entry.
     */
    private var timeIndex = 0
    private var deliverIndex = 0
    /**
     * Replaced on every picker opening; the OK and Cancel listeners read this field when clicked,
     * so they dismiss the dialog most recently opened.
     */
    private lateinit var dialog: Dialog

    private var deliverTimes = ArrayList<String>()
    private var deliverTime: String = ""
    /**
     * Kept in the same order as deliverTypes, because deliverTypes[i] is built from
     * delivers[i].type, so deliverIndex addresses both lists.
     */
    private var delivers = ArrayList<DeliverModel.DeliverInfo>()
    private var deliverTypes = ArrayList<String>()
    private var deliverType: String = ""
    /**
     * Empty strings mean nothing has been confirmed yet; Next refuses to continue until
     * deliverTime and deliverId are both non-empty.
     */
    private var deliverId: String = ""

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEventOnlyCode) {
        // Any other event code is ignored.
        if (event.code == "create_order") finish()
    }

    override fun onDestroy() {
        // Pairs with the register call in initView so the bus stops holding this activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun initView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_deliver_info)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        EventBus.getDefault().register(this)
        // Retry becomes visible only from the error and parse-error callbacks; clicking it hides
        // itself, shows the spinner and repeats the request.
        findViewById<ImageView>(R.id.tv_retry).setOnClickListener {
            findViewById<ImageView>(R.id.tv_retry).visibility = View.GONE
            findViewById<ContentLoadingProgressBar>(R.id.loading).visibility = View.VISIBLE
            loadDeliverInfo()
        }
        findViewById<LinearLayout>(R.id.ll_choose_date).setOnClickListener {
            // The list stays empty until loadDeliverInfo succeeds, so the picker never opens on an
            // empty wheel.
            if (deliverTimes.size <= 0) {
                ToastUtil.show(applicationContext, "日期数据为空")
            } else {
                showDatePicker()
            }
        }
        findViewById<LinearLayout>(R.id.ll_choose_deliver_type).setOnClickListener {
            if (delivers.size <=0) {
                ToastUtil.show(applicationContext, "配送数据为空")
            } else {
                showDeliverTypePicker()
            }
        }
        findViewById<TextView>(R.id.next).setOnClickListener {
            if (TextUtils.isEmpty(deliverTime)) {
                ToastUtil.show(applicationContext, "请选择送货时间")
            } else if (TextUtils.isEmpty(deliverId)) {
                ToastUtil.show(applicationContext, "请选择配送方式")
            } else {
                val remark = findViewById<EditText>(R.id.etRemark).text.toString().trim()
                // Retargets this activity's own intent instead of building a new one, so any
                // extras it was started with travel on to PreOrderActivity alongside these four.
                intent.setClass(applicationContext, PreOrderActivity::class.java)
                intent.putExtra("deliverTime", deliverTime)
                intent.putExtra("deliverId", deliverId)
                intent.putExtra("deliverType", deliverType)
                intent.putExtra("remark", remark)
                startActivity(intent)
            }
        }
        loadDeliverInfo()
    }

    private fun showDatePicker() {
        val inflater = LayoutInflater.from(this)
        val datePicker = inflater.inflate(R.layout.window_date_picker, (window.decorView) as ViewGroup, false)
        datePicker.findViewById<View>(R.id.ok).setOnClickListener {
            val view = findViewById<TextView>(R.id.tv_date)
            // timeIndex persists across openings, so the wheel reopens on the last chosen date.
            view.text = deliverTimes[timeIndex]
            deliverTime = deliverTimes[timeIndex]
            dialog.dismiss()
        }
        datePicker.findViewById<View>(R.id.cancel).setOnClickListener { dialog.dismiss() }
        val timePicker = datePicker.findViewById<View>(R.id.time_picker) as WheelView
        timePicker.setOffset(1)
        timePicker.setItems(deliverTimes)
        timePicker.setSeletion(timeIndex)
        // Worked example: a reported index of 3 stores timeIndex 2, which OK then reads as
        // deliverTimes[2].
        timePicker.setOnWheelViewListener(object : WheelView.OnWheelViewListener {
            override fun onSelected(selectedIndex: Int, item: String) {
                // the wheel's offset of 1 shifts the reported index
                timeIndex = selectedIndex - 1
            }
        })

        dialog = Dialog(this, R.style.DialogStyle)
        dialog.setContentView(datePicker)
        dialog.show()
    }

    private fun showDeliverTypePicker() {
        val inflater = LayoutInflater.from(this)
        // Reuses the date picker layout; only its title is changed below.
        val datePicker = inflater.inflate(R.layout.window_date_picker, (window.decorView) as ViewGroup, false)
        datePicker.findViewById<View>(R.id.ok).setOnClickListener {
            val view = findViewById<TextView>(R.id.tv_deliver)
            view.text = delivers[deliverIndex].type
            deliverType = delivers[deliverIndex].type
            deliverId = delivers[deliverIndex].id
            // Shows the chosen method's remark as a hint under the selection.
            findViewById<TextView>(R.id.tvTips).text = delivers[deliverIndex].remark
            dialog.dismiss()
        }
        datePicker.findViewById<View>(R.id.cancel).setOnClickListener { dialog.dismiss() }
        val timePicker = datePicker.findViewById<View>(R.id.time_picker) as WheelView
        timePicker.setOffset(1)
        timePicker.setItems(deliverTypes)
        timePicker.setSeletion(deliverIndex)
        timePicker.setOnWheelViewListener(object : WheelView.OnWheelViewListener {
            override fun onSelected(selectedIndex: Int, item: String) {
                // the wheel's offset of 1 shifts the reported index
                deliverIndex = selectedIndex - 1
            }
        })
        (datePicker.findViewById<View>(R.id.tv_dialog_title) as TextView).text = "选择配送方式"
        dialog = Dialog(this, R.style.DialogStyle)
        dialog.setContentView(datePicker)
        dialog.show()
    }

    private fun loadDeliverInfo() {
        // The shop id stored in preferences selects which shop's delivery data is requested.
        getApiService()?.getDelivery(requestTag,
                PreferenceUtils.getShopId(applicationContext), object : ObjectCallback<DeliverModel>(applicationContext, DeliverModel::class.java) {
            override fun onAfter(id: Int) {
                super.onAfter(id)
                findViewById<ContentLoadingProgressBar>(R.id.loading).visibility = View.GONE
            }

            override fun onError(call: Call, e: Exception, id: Int) {
                super.onError(call, e, id)
                findViewById<ImageView>(R.id.tv_retry).visibility = View.VISIBLE
            }

            override fun onSuccess(model: DeliverModel?) {
                // The form container stays hidden until the first successful load.
                findViewById<LinearLayout>(R.id.container).visibility = View.VISIBLE
                // The lists are appended to, not replaced; the retry path that leads back here is
                // offered only from the failure callbacks.
                deliverTimes.addAll(model?.delivertime!!)
                delivers.addAll(model.deliver)
                // Builds the wheel labels in the same order as delivers.
                for (deliver in delivers) {
                    deliverTypes.add(deliver.type)
                }
                findViewById<TextView>(R.id.tvNameAndMobile).text = "${model.linkman}: ${model.mobile}"
                findViewById<TextView>(R.id.tvAddress).text = "送货地址：${model.address}"
            }

            override fun onParseError() {
                super.onParseError()
                findViewById<ImageView>(R.id.tv_retry).visibility = View.VISIBLE
            }
        })

    }
}
