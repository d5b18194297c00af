/*
 * Lets the user mark how many units of each product in an order are out of stock, then reports
 * them. initView reads the product list and order id from the intent, builds one row per product,
 * and wires the submit button. Row buttons change the same AbsentInfo objects that the submit
 * handler reads later, so a product is reported with whatever count its row holds when submit is
 * tapped.
 */
package com.pelralia.mall.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.pelralia.mall.BaseActivity
import com.pelralia.mall.R
import com.pelralia.mall.api.JsonFieldCallback
import com.pelralia.mall.model.AbsentInfo
import com.pelralia.mall.view.LoadingDialog
import com.pelralia.mall.view.ToastUtil
import kotlinx.android.synthetic.main.activity_product_absent.*

class ProductAbsentActivity : BaseActivity() {

    // Each row's listeners mutate these items in place, which is how the counts reach the submit
    // handler without any separate state.
    private var mData: ArrayList<AbsentInfo>? = null
    private lateinit var problemDesc: String
    private var orderId = ""

    override fun initView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_product_absent)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        mData = intent.getSerializableExtra("data") as ArrayList<AbsentInfo>
        // A missing extra leaves orderId as an empty string rather than null.
        orderId = intent.getStringExtra("order_id") ?: ""

        populateProductList()

        tv_submit.setOnClickListener {
            // Only products with a shortage count above zero are submitted
            val products = JSONArray()

            for (info in mData!!) {
                if (info.number > 0) {
                    val params = JSONObject()
                    params.put("sop_id", info.sop_id)
                    params.put("amount", info.number.toString())
                    products.add(params)
                }
            }

            if (products.size > 0) {
                // The predicate trims every leading and trailing character at or below a space, so
                // control characters go too.
                problemDesc = et_problem_desc.text.toString().trim { it <= ' ' }

                LoadingDialog.show(this@ProductAbsentActivity, "正在提交...")

                // The chosen products travel as one serialized JSON array string, for example
                // [{"sop_id":…,"amount":"2"}].
                mApiService?.outOrder(requestTag, orderId, problemDesc, products.toString(), object : JsonFieldCallback(applicationContext, "message") {
                    override fun onSuccess(field: String) {
                        ToastUtil.show(applicationContext, field)
                        // On success the activity finishes; onAfter dismisses the loading dialog
                        // whatever the result.
                        finish()
                    }

                    override fun onAfter(id: Int) {
                        super.onAfter(id)
                        LoadingDialog.dismiss()
                    }
                })
            } else {
                ToastUtil.show(applicationContext, "请选择缺货产品数量")
            }
        }
    }

    private fun populateProductList() {
        // Clearing first means a repeated call rebuilds the rows instead of appending duplicates.
        ll_product.removeAllViews()

        for (info in mData!!) {
            val itemLayout = layoutInflater.inflate(R.layout.listitem_product_absent, null)
            val tvName = itemLayout.findViewById(R.id.tv_name) as TextView
            tvName.text = info.pname

            val ivAdd = itemLayout.findViewById(R.id.iv_add) as ImageView
            val ivReduce = itemLayout.findViewById(R.id.iv_reduce) as ImageView
            val tvCount = itemLayout.findViewById(R.id.tv_count) as TextView

            ivAdd.setOnClickListener {
                ivReduce.visibility = View.VISIBLE

                // The purchased amount caps the count: with amount 3 and number 3, the next tap
                // yields 4 > 3, so it shows a toast and keeps 3.
                val number = info.number + 1
                if (number > info.amount) {
                    ToastUtil.show(applicationContext, "缺货数量不能超过购买数量")
                } else {
                    info.number = number
                    tvCount.text = number.toString()
                }
            }

            ivReduce.setOnClickListener {
                val number = info.number - 1
                info.number = number
                tvCount.text = number.toString()

                // The minus button hides at zero or below, and the plus handler shows it again.
                if (number <= 0) {
                    ivReduce.visibility = View.INVISIBLE
                }
            }

            ll_product.addView(itemLayout)
        }
    }
}
