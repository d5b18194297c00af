/*
 * Collects the second registration step for a shop: it loads cities with their labels, lets the
 * user pick one city in a spinner and up to four labels as check boxes in a three-column grid,
 * then sends the password and shop details with the chosen city, the label ids, and the mobile and
 * code passed in the intent. The city list arrives asynchronously and submit stays disabled until
 * it has loaded. The picks are held in three places kept in step: labelIds, each label model's
 * isChecked, and tvLabel, which shows each picked name followed by four spaces.
 */
package com.pelralia.mall.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import com.alibaba.fastjson.JSONArray
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import com.pelralia.mall.BaseActivity
import com.pelralia.mall.R
import com.pelralia.mall.api.JsonFieldCallback
import com.pelralia.mall.api.ListCallback
import com.pelralia.mall.model.PreloadCityInfo
import com.pelralia.mall.view.LoadingDialog
import com.pelralia.mall.view.ScrollGridLayoutManager
import com.pelralia.mall.view.ToastUtil
import kotlinx.android.synthetic.main.activity_register_2.*

class RegisterStep2Activity : BaseActivity() {
    private var mobile: String? = null
    private var code: String? = null
    private var cityId: String? = null
    private var adapter: CommonAdapter<PreloadCityInfo.LabelInfo>? = null
    // cities and cityNames line up by index, and a spinner position indexes cities directly.
    private var cities: ArrayList<PreloadCityInfo> = ArrayList()
    private var cityNames: ArrayList<String> = ArrayList()
    // The grid adapter is built over this same list, so it is changed in place with clear and
    // addAll, followed by notifyDataSetChanged, and never replaced.
    private var labels: ArrayList<PreloadCityInfo.LabelInfo> = ArrayList()
    // Ids of the picked labels in pick order, at most four, sent as a JSON array on submit.
    private var labelIds: ArrayList<String>? = ArrayList()

    override fun initView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_register_2)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        mobile = intent.getStringExtra("mobile")
        code = intent.getStringExtra("code")
        city.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {

            }

            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val cityId = cities[position].city_id
                // Selecting the city already in use keeps the picks, as when the spinner reports
                // the first city after loadCities has already set cityId and labels for it.
                if (this@RegisterStep2Activity.cityId != cityId) {
                    this@RegisterStep2Activity.cityId = cityId
                    // The picks are dropped, so the old city's label models are unchecked too.
                    for (label in labels) label.isChecked = false
                    labels.clear()
                    val cityLabels = cities[position].labels!!

                    labels.addAll(cityLabels)
                    adapter?.notifyDataSetChanged()
                    tvLabel.text = ""
                    labelIds?.clear()
                }
            }
        }
        adapter = object : CommonAdapter<PreloadCityInfo.LabelInfo>(applicationContext, R.layout.listitem_label, labels) {
            override fun convert(holder: ViewHolder?, labelInfo: PreloadCityInfo.LabelInfo?, position: Int) {
                val box = holder?.getView(R.id.label) as CheckBox?
                box?.text = labelInfo?.label_name
                // The box takes its checked state from the model's isChecked, which the listener
                // below keeps in step with labelIds. A recycled box's old listener is removed
                // first, so setting the state does not act on the label it showed before.
                box?.setOnCheckedChangeListener(null)
                box?.isChecked = labelInfo?.isChecked!!
                box?.setOnCheckedChangeListener { button, isChecked ->
                    if (isChecked) {
                        // A fifth pick is refused by unchecking the box again; that re-enters this
                        // listener with isChecked false, and since the id is not in labelIds
                        // nothing else changes.
                        if (labelIds?.size!! >= 4) {
                            ToastUtil.show(applicationContext, "最多只能选4个标签")
                            button.isChecked = false
                        } else {
                            labelIds?.add(labelInfo!!.label_id!!)
                            labelInfo!!.isChecked = true
                            // Names pile up with four spaces after each, for example "A    B    ".
                            tvLabel.text = StringBuilder().append(tvLabel.text.toString()).append(labelInfo?.label_name).append("    ").toString()
                        }
                    } else {
                        if (labelIds?.contains(labelInfo!!.label_id)!!) {
                            labelIds?.remove(labelInfo!!.label_id)
                            // The name is matched with the spaces around it, so a name that also
                            // stands inside another picked name is not taken for this one.
                            val labelStart = ("    " + tvLabel.text.toString()).indexOf("    " + labelInfo!!.label_name!! + "    ")
                            // cut the label name together with the four spaces after it
                            tvLabel.text = tvLabel.text.toString().removeRange(labelStart, labelInfo.label_name?.length!! + labelStart + 4)
                            labelInfo.isChecked = false
                        }
                    }
                }
            }
        }

        // Three labels per row, with the layout manager's own scrolling turned off.
        val layoutManager = ScrollGridLayoutManager(applicationContext, 3)
        layoutManager.setScrollEnabled(false)
        recycleView.layoutManager = layoutManager
        recycleView.adapter = adapter
        // Enabled only in loadCities' onSuccess, once cityId and labels are filled.
        submit!!.isEnabled = false
        submit!!.setOnClickListener {
            // Each field is checked in turn and the first empty one stops submission with its own
            // message; choosing no labels is allowed.
            val password = etPassword!!.text.toString().trim()
            if (TextUtils.isEmpty(password)) {
                ToastUtil.show(applicationContext, "请输入登录密码")
                return@setOnClickListener
            }
            val shopName = etShopName!!.text.toString().trim()
            if (TextUtils.isEmpty(shopName)) {
                ToastUtil.show(applicationContext, "请输入门店名称")
                return@setOnClickListener
            }
            val linkman = etLinkman!!.text.toString().trim()
            if (TextUtils.isEmpty(linkman)) {
                ToastUtil.show(applicationContext, "请输入联系人")
                return@setOnClickListener
            }
            val address = etAddress!!.text.toString().trim()
            if (TextUtils.isEmpty(address)) {
                ToastUtil.show(applicationContext, "请输入门店地址")
                return@setOnClickListener
            }
            // The ids are sent as the string form of a JSON array, for example ["3","7"].
            val param_labels = JSONArray()
            for (i in labelIds!!) {
                param_labels.add(i)
            }
            LoadingDialog.show(this@RegisterStep2Activity, "正在提交...")
            mApiService?.register(requestTag,
                    password, mobile,
                    code, shopName, linkman, cityId,
                    address, param_labels.toString(), object : JsonFieldCallback(applicationContext, "shop_id") {
                override fun onSuccess(data: String?) {
                    ToastUtil.show(applicationContext, "提交成功")
                    val intent = Intent(this@RegisterStep2Activity, LoginActivity::class.java)
                    // NEW_TASK with CLEAR_TASK starts login in a fresh task and removes the
                    // registration screens, so back does not return to them.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    overridePendingTransition(R.anim.reduce_in, R.anim.reduce_out)
                }

                override fun onAfter(id: Int) {
                    super.onAfter(id)
                    // Closes the dialog shown before the register request.
                    LoadingDialog.dismiss()
                }
            })
        }
        // Shown before loading and closed in loadCities' onAfter.
        LoadingDialog.show(this)
        loadCities()
    }

    // Fills cities and cityNames from the response, gives the spinner its names, selects the first
    // city and loads that city's labels into the grid.
    private fun loadCities() {
        mApiService?.preload(requestTag, object : ListCallback<PreloadCityInfo>(applicationContext, PreloadCityInfo::class.java) {
            override fun onSuccess(data: List<PreloadCityInfo>?) {
                submit!!.isEnabled = true
                cities.clear()
                cities.addAll(data!!)
                for (cityInfo in cities) {
                    cityNames.add(cityInfo.city_name!!)
                }
                city.adapter = ArrayAdapter(applicationContext, R.layout.spinner_item, R.id.tv_name, cityNames)
                city.setSelection(0)
                // Set here, not only in the selection listener, so that listener sees the same id
                // and leaves the labels alone.
                cityId = cities[0].city_id
                val cityLabels = cities[0].labels!!
                labels.addAll(cityLabels)
                adapter?.notifyDataSetChanged()
            }

            override fun onAfter(id: Int) {
                super.onAfter(id)
                LoadingDialog.dismiss()
            }
        })
    }
}
