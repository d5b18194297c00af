/*
 * Resets a forgotten password in two steps: request an SMS code for the entered mobile number,
 * then submit the number, the code and a new password. Each request first shows LoadingDialog, and
 * its onAfter callback dismisses it. A successfully sent code starts a countdown on the get-code
 * button, and a successful reset closes the activity.
 */
package com.pelralia.mall.ui

import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.TextView

import com.pelralia.mall.BaseActivity
import com.pelralia.mall.R
import com.pelralia.mall.api.JsonFieldCallback
import com.pelralia.mall.util.CodeCountDownTimer
import com.pelralia.mall.view.LoadingDialog
import com.pelralia.mall.view.ToastUtil

import java.util.regex.Pattern

class FindPasswordActivity: BaseActivity() {

    /**
     * Created in initView and cancelled in onDestroy so that it stops updating the button once the
     * activity is gone.
     */
    private var countDownTimer: CodeCountDownTimer? = null

    override fun initView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_find_password)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // 60000 ms total in 1000 ms ticks gives a 60-second countdown on the get-code button.
        countDownTimer = CodeCountDownTimer(findViewById<TextView>(R.id.tvGetCode), 60000, 1000)
        findViewById<TextView>(R.id.tvGetCode).setOnClickListener {
            val mobile = findViewById<EditText>(R.id.etMobile)!!.text.toString()
            if (TextUtils.isEmpty(mobile)) {
                ToastUtil.show(applicationContext, "请填写手机号")
            } else if (!isValidPhone(mobile)) {
                ToastUtil.show(applicationContext, "手机号格式不正确")
            } else {
                LoadingDialog.show(this, "正在请求验证码...")
                sendVerifyCode(mobile)
            }
        }
        findViewById<TextView>(R.id.submit).setOnClickListener {
            val mobile = findViewById<EditText>(R.id.etMobile).text.toString().trim()
            if (TextUtils.isEmpty(mobile)) {
                ToastUtil.show(applicationContext, "请填写手机号")
            } else {
                val code = findViewById<EditText>(R.id.etCode).text.toString().trim()
                if (TextUtils.isEmpty(code)) {
                    ToastUtil.show(applicationContext, "请填写验证码")
                } else {
                    val password = findViewById<EditText>(R.id.etPassword).text.toString().trim()
                    if (TextUtils.isEmpty(password)) {
                        ToastUtil.show(applicationContext, "请填写新密码")
                    } else {
                        LoadingDialog.show(this, "正在提交...")
                        resetPassword(mobile, code, password)
                    }
                }
            }

        }
    }

    private fun sendVerifyCode(mobile: String) {
        getApiService()?.sendCode(requestTag, mobile, "retrieve", object : JsonFieldCallback(applicationContext, "success") {
            override fun onSuccess(message: String?) {
                ToastUtil.show(applicationContext, message)
                // The countdown starts only after a successful send, so a failed request leaves
                // the button as it was.
                countDownTimer?.start()
            }

            override fun onAfter(id: Int) {
                super.onAfter(id)
                // Closes the loading dialog opened by the click handler once the request ends.
                LoadingDialog.dismiss()
            }
        })
    }

    private fun resetPassword(mobile: String, code: String, password: String) {
        getApiService()?.retrievePassword(requestTag, mobile, code, password, object : JsonFieldCallback(applicationContext, "success") {
            override fun onSuccess(message: String?) {
                ToastUtil.show(applicationContext, message)
                // Returns to the previous screen after the reset succeeds.
                finish()
            }

            override fun onAfter(id: Int) {
                super.onAfter(id)
                LoadingDialog.dismiss()
            }
        })
    }

    private fun isValidPhone(mobile: String): Boolean {
        // The pattern is anchored at both ends, so find() must match the whole string: exactly 11
        // digits beginning 13, 14, 15, 17 or 18. An 11-digit number starting 16 fails, and so does
        // a 10-digit number starting 13.
        val pattern = Pattern.compile("^((13[0-9])|(15[0-9])|(18[0-9])|(17[0-9])|(14[0-9]))\\d{8}\$")
        val matcher = pattern.matcher(mobile)
        return matcher.find()
    }

    override fun onDestroy() {
        if (countDownTimer != null) countDownTimer?.cancel()
        super.onDestroy()
    }
}
