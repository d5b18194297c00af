/*
 * Sends user feedback: a radio group sets a type code, and the button checks that a type and a
 * description are given, then submits them with the stored shop id and the app's version name. On
 * success the text handed to onSuccess is shown as a toast and the screen closes; the loading
 * dialog is closed in onAfter.
 */
package com.pelralia.mall.ui

import android.os.Bundle
import android.text.TextUtils
import com.pelralia.mall.BaseActivity
import com.pelralia.mall.R
import com.pelralia.mall.api.JsonFieldCallback
import com.pelralia.mall.util.AppConfig
import com.pelralia.mall.util.PreferenceUtils
import com.pelralia.mall.view.LoadingDialog
import com.pelralia.mall.view.ToastUtil
import kotlinx.android.synthetic.main.activity_suggest.*

class SuggestActivity : BaseActivity() {
    // Stays null until a radio button is checked, which blocks submission.
    private var feedbackType: String? = null
    override fun initView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_suggest)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // rb_1 maps to "1", rb_2 to "2", and any other checked id to "3".
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.rb_1 -> {
                    feedbackType = "1"
                }
                R.id.rb_2 -> {
                    feedbackType = "2"
                }
                else -> {
                    feedbackType = "3"
                }
            }
        }
        feedback!!.setOnClickListener {
            // The type is checked before the description, so only the first missing one is
            // reported.
            if (TextUtils.isEmpty(feedbackType)) {
                ToastUtil.show(applicationContext, "请选择反馈类型")
                return@setOnClickListener
            }
            val description = etProblemDesc!!.text.toString().trim()
            if (TextUtils.isEmpty(description)) {
                ToastUtil.show(applicationContext, "请输入问题描述")
                return@setOnClickListener
            }
            LoadingDialog.show(this@SuggestActivity)
            mApiService?.submitFeedback(requestTag, PreferenceUtils.getShopId(applicationContext),
                    feedbackType, description, AppConfig.getInstance().getVersionName(applicationContext),
                    object : JsonFieldCallback(applicationContext, "message") {
                        override fun onSuccess(data: String?) {
                            ToastUtil.show(applicationContext, data)
                            finish()
                        }

                        override fun onAfter(id: Int) {
                            super.onAfter(id)
                            LoadingDialog.dismiss()
                        }
                    })
        }
    }
}
