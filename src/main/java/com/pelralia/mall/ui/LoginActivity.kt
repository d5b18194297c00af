/*
 * Login screen that keeps the login button disabled until both fields hold text, toggles password
 * masking, opens the register and forgot-password screens, and sends the trimmed credentials
 * through mApiService. The two empty flags are shared by both text watchers, so each watcher can
 * check the other field before enabling the button. After a successful reply it stores the value
 * returned for "shop_id", opens MainActivity and closes itself.
 */
package com.pelralia.mall.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import com.pelralia.mall.BaseActivity
import com.pelralia.mall.R
import com.pelralia.mall.api.JsonFieldCallback
import com.pelralia.mall.util.PreferenceUtils
import com.pelralia.mall.view.LoadingDialog
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {

    // Flipped only after the click handler applies the new mode, so during a click it still
    // describes the mode being left.
    var isPswVisible = false
    // Both flags start true, so the button is enabled only after each watcher has seen text in its
    // own field.
    var isAccountEmpty = true
    var isPasswordEmpty = true

    override fun initView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_login)

        // Each field colours its own underline view, primary while focused and text_middle
        // otherwise.
        etAccount.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    line_account.setBackgroundResource(R.color.colorPrimary)
                } else {
                    line_account.setBackgroundResource(R.color.text_middle)
                }
            }

        etPassword.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    line_password.setBackgroundResource(R.color.colorPrimary)
                } else {
                    line_password.setBackgroundResource(R.color.text_middle)
                }
            }

        // Level 0 is paired with masked text and level 1 with plain text in the click handler
        // below.
        pswVisibility.setImageLevel(0)
        pswVisibility.setOnClickListener(View.OnClickListener {
            if (isPswVisible) {
                etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                pswVisibility.setImageLevel(0)
                // Puts the cursor at the trimmed length, so for "abc  " it sits after "c", not
                // after the trailing spaces.
                etPassword.setSelection(etPassword.text.trim().length)
            } else {
                etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                pswVisibility.setImageLevel(1)
                etPassword.setSelection(etPassword.text.trim().length)
            }
            isPswVisible = !isPswVisible
        })

        tvRegister.setOnClickListener {
            startActivity(
                Intent(
                    this@LoginActivity,
                    RegisterStep1Activity::class.java
                )
            )
        }

        tvForgetPsw.setOnClickListener {
            startActivity(
                Intent(
                    this@LoginActivity,
                    FindPasswordActivity::class.java
                )
            )
        }

        // Disabled at start, matching the two empty flags.
        login.isEnabled = false
        etAccount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Tests the untrimmed text, so a field holding only spaces counts as filled even
                // though login sends it trimmed. For example, typing an account while the password
                // is empty keeps the button off; the password watcher then sees isAccountEmpty
                // false and enables it.
                if (s.isEmpty()) {
                    login.isEnabled = false
                    isAccountEmpty = true
                } else {
                    isAccountEmpty = false
                    if (!isPasswordEmpty) {
                        login.isEnabled = true
                    }
                }
            }
        })

        etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    login.isEnabled = false
                    isPasswordEmpty = true
                } else {
                    isPasswordEmpty = false
                    if (!isAccountEmpty) {
                        login.isEnabled = true
                    }
                }
            }
        })

        login.setOnClickListener {
            // Shown before the call and dismissed in onAfter below.
            LoadingDialog.show(this@LoginActivity, "正在登录...")
            // The safe call skips the request if mApiService is null; requestTag comes from
            // BaseActivity.
            this@LoginActivity.mApiService?.login(requestTag,
                etAccount.text.toString().trim(),
                etPassword.text.toString().trim(),
                object : JsonFieldCallback(applicationContext, "shop_id") {
                    // value is what the callback yields for the "shop_id" field.
                    override fun onSuccess(value: String) {
                        PreferenceUtils.setShopId(applicationContext, value)
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        // Finishing keeps the login screen from being returned to with Back from
                        // MainActivity.
                        finish()
                    }

                    override fun onAfter(id: Int) {
                        // The dialog is dismissed here only; this runs after success and failure
                        // alike.
                        LoadingDialog.dismiss()
                        super.onAfter(id)
                    }
                })
        }
    }
}
