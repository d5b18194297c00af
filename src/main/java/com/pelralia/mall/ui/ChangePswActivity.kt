/*
 * Screen for changing the account password from an old password, a new one and a repeat of it.
 * Focus listeners recolor each field's underline, and eye icons toggle masking through per-field
 * flags. Two text watchers keep the submit button enabled only while both the old and new fields
 * hold text. On click, the trimmed new and repeat values must match before a loading dialog opens
 * and updatePassword is sent with the stored shop id; success shows the returned text and closes
 * the screen.
 */
package com.pelralia.mall.ui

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
import com.pelralia.mall.view.ToastUtil
import kotlinx.android.synthetic.main.activity_change_psw.*

class ChangePswActivity : BaseActivity() {

    // One flag per field for whether its text is currently shown in plain form; each starts false
    // to match the masked default and is flipped by that field's eye icon.
    var isOldPswVisible = false
    var isNewPswVisible = false
    var isNewPswRepeatVisible = false
    // Emptiness flags shared by the two text watchers, so each watcher enables the button only
    // when the other field is non-empty too; both start true because the fields open empty.
    var isOldPswEmpty = true
    var isNewPswEmpty = true

    override fun initView(savedInstanceState: Bundle?) {

        setContentView(R.layout.activity_change_psw)

        // The up arrow is only enabled when an action bar exists.
        if (supportActionBar != null)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The underline takes the primary color while the field has focus and the middle text
        // color once focus leaves; the other two fields repeat this with their own lines.
        etOldPsw.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus)
                    line_password_old.setBackgroundResource(R.color.colorPrimary)
                else
                    line_password_old.setBackgroundResource(R.color.text_middle)
            }
        }

        etNewPsw.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus)
                    line_password_new.setBackgroundResource(R.color.colorPrimary)
                else
                    line_password_new.setBackgroundResource(R.color.text_middle)
            }
        }

        etNewPswRepeat.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus)
                    line_password_new_repeat.setBackgroundResource(R.color.colorPrimary)
                else
                    line_password_new_repeat.setBackgroundResource(R.color.text_middle)
            }

        }

        // Level 0 is the masked look and level 1 the plain look, starting masked to agree with the
        // false flag.
        oldPswVisibility.setImageLevel(0)
        oldPswVisibility.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The current flag picks the direction: shown text gets masked again, otherwise a
                // method that only hides line returns reveals the characters. The flag flips
                // afterwards so the next tap reverses it.
                if (isOldPswVisible) {
                    etOldPsw.transformationMethod = PasswordTransformationMethod.getInstance()
                    oldPswVisibility.setImageLevel(0)
                } else {
                    etOldPsw.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    oldPswVisibility.setImageLevel(1)
                }
                isOldPswVisible = !isOldPswVisible
            }
        })

        newPswVisibility.setImageLevel(0)
        newPswVisibility.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isNewPswVisible) {
                    etNewPsw.transformationMethod = PasswordTransformationMethod.getInstance()
                    newPswVisibility.setImageLevel(0)
                } else {
                    etNewPsw.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    newPswVisibility.setImageLevel(1)
                }
                isNewPswVisible = !isNewPswVisible
            }
        })

        newPswRepeatVisibility.setImageLevel(0)
        newPswRepeatVisibility.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isNewPswRepeatVisible) {
                    etNewPswRepeat.transformationMethod = PasswordTransformationMethod.getInstance()
                    newPswRepeatVisibility.setImageLevel(0)
                } else {
                    etNewPswRepeat.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    newPswRepeatVisibility.setImageLevel(1)
                }
                isNewPswRepeatVisible = !isNewPswRepeatVisible
            }
        })

        // Disabled until both watchers below report text; the repeat field has no watcher, so it
        // never affects this.
        change.isEnabled = false

        etOldPsw.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Emptying this field always disables the button, while filling it enables the
                // button only if the new-password field is already non-empty; typing here while
                // that field is blank leaves the button off.
                if (s.length == 0) {
                    change.isEnabled = false
                    isOldPswEmpty = true
                } else {
                    isOldPswEmpty = false
                    if (!isNewPswEmpty)
                        change.isEnabled = true
                }
            }
        })

        etNewPsw.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (s.length == 0) {
                    change.isEnabled = false
                    isNewPswEmpty = true
                } else {
                    isNewPswEmpty = false
                    if (!isOldPswEmpty)
                        change.isEnabled = true
                }
            }
        })

        change.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Values are trimmed before comparing, so "abc " and "abc" count as equal, and the
                // trimmed form is what gets sent.
                val newPsw = etNewPsw.text.toString().trim()
                val newPswRepeat = etNewPswRepeat.text.toString().trim()

                // A mismatch stops here with a toast, before the dialog or any request.
                if (newPsw != newPswRepeat) {
                    ToastUtil.show(applicationContext, getString(R.string.error_psw_repeat))
                    return
                }

                // The dialog is shown before the request. Success closes the screen with finish();
                // onAfter dismisses the dialog whatever the result.
                LoadingDialog.show(this@ChangePswActivity, "正在修改...")

                // Copied to a local so the null check holds for the call below.
                val apiService = mApiService
                if (apiService != null) {
                    val tag = requestTag
                    // The shop id comes from stored preferences, and the old password is trimmed
                    // like the new one.
                    val shopId = PreferenceUtils.getShopId(applicationContext)
                    val oldPsw = etOldPsw.text.toString().trim()
                    // The callback is built with the field name "message", and onSuccess receives
                    // a String that it shows as a toast.
                    apiService.updatePassword(tag, shopId, oldPsw, newPsw, object : JsonFieldCallback(applicationContext, "message") {
                        override fun onSuccess(fieldValue: String?) {
                            ToastUtil.show(applicationContext, fieldValue)
                            finish()
                        }

                        override fun onAfter(id: Int) {
                            LoadingDialog.dismiss()
                            // The dialog is dismissed first, then the base handling runs.
                            super.onAfter(id)
                        }
                    })
                }
            }
        })
    }
}
