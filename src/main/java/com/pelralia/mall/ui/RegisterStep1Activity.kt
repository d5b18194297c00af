/*
 * Runs the first step of registration. It validates a mobile number, requests an SMS code for it
 * with the "register" type, and once the number and code pass verifyCode, hands both to
 * RegisterStep2Activity. The get-code button checks that the number is non-empty and well formed
 * before calling sendCode, and starts a countdown on itself only after that call succeeds. The
 * register button checks only that both fields are non-empty. Each request shows a loading dialog
 * before it starts and dismisses it in the callback's onAfter.
 */
package com.pelralia.mall.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.pelralia.mall.BaseActivity
import com.pelralia.mall.R
import com.pelralia.mall.api.JsonFieldCallback
import com.pelralia.mall.util.CodeCountDownTimer
import com.pelralia.mall.view.LoadingDialog
import com.pelralia.mall.view.ToastUtil

import java.util.regex.Pattern

class RegisterStep1Activity : BaseActivity() {
    private var countDownTimer: CodeCountDownTimer? = null

    override fun initView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_register_1)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Drives a countdown on the get-code button itself, 60000 ms in total with a 1000 ms tick,
        // so 60 ticks of one second each.
        countDownTimer = CodeCountDownTimer(findViewById<TextView>(R.id.tvGetCode), 60000, 1000)
        findViewById<TextView>(R.id.tvGetCode).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View){
                // The number is read untrimmed here, and a blank number is rejected before the
                // format check runs.
                val mobile = findViewById<EditText>(R.id.etMobile)!!.text.toString()
                if (TextUtils.isEmpty(mobile)) {
                    ToastUtil.show(applicationContext, "请填写手机号")
                    return
                }
                if (!isValidMobile(mobile)) {
                    ToastUtil.show(applicationContext, "手机号格式不正确")
                    return
                }
                LoadingDialog.show(this@RegisterStep1Activity, "正在请求验证码...")
                sendVerificationCode(mobile)
            }
        })
        findViewById<TextView>(R.id.register).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View){
                // This button checks only that the fields are non-empty; the number's format is
                // checked when a code is requested, not here.
                val mobile = findViewById<EditText>(R.id.etMobile).text.toString().trim()
                if (TextUtils.isEmpty(mobile)) {
                    ToastUtil.show(applicationContext, "请填写手机号")
                    return
                }
                val code = findViewById<EditText>(R.id.etCode).text.toString().trim()
                if (TextUtils.isEmpty(code)) {
                    ToastUtil.show(applicationContext, "请填写验证码")
                    return
                }

                LoadingDialog.show(this@RegisterStep1Activity, "正在提交...")
                register(mobile, code)
            }
        })
    }

    private fun sendVerificationCode(mobile: String) {
        var apiService = getApiService()
        apiService?.sendCode(getRequestTag(), mobile, "register",
                object : JsonFieldCallback(applicationContext, "success") {
                    override fun onSuccess(message: String?) {
                        ToastUtil.show(applicationContext, message)
                        // The countdown starts only when sending the code succeeds, so a failed
                        // request leaves the button ready to tap again.
                        countDownTimer?.start()
                    }

                    override fun onAfter(id: Int) {
                        super.onAfter(id)
                        // Dismisses the dialog shown by the get-code click; super.onAfter runs
                        // first.
                        LoadingDialog.dismiss()
                    }
                })
    }

    private fun register(mobile: String, code: String) {
        var apiService = getApiService()
        apiService?.verifyCode(getRequestTag(), mobile, code,
                object : JsonFieldCallback(applicationContext, "success") {
                    override fun onSuccess(message: String?) {
                        // The number and code are passed on unchanged as the extras "mobile" and
                        // "code" for the next step.
                        var intent = Intent(this@RegisterStep1Activity, RegisterStep2Activity::class.java)
                        intent.putExtra("mobile", mobile)
                        intent.putExtra("code", code)
                        startActivity(intent)
                    }

                    override fun onAfter(id: Int) {
                        super.onAfter(id)
                        LoadingDialog.dismiss()
                    }
                })
    }


    private fun isValidMobile(mobile: String): Boolean {
        // Accepts 11 digits: a three-digit prefix starting 13, 14, 15, 17 or 18, then eight more
        // digits. For example, 13812345678 passes, while 19912345678 and 1381234567 (ten digits)
        // fail. The ^ and $ anchors make find() match the whole string.
        val pattern = "^((13[0-9])|(15[0-9])|(18[0-9])|(17[0-9])|(14[0-9]))\\d{8}$"
        return Pattern.compile(pattern).matcher(mobile).find()
    }

    override fun onDestroy() {
        // Stops the countdown so it does not keep updating the button after the activity is gone.
        countDownTimer?.cancel()
        super.onDestroy()
    }

}
