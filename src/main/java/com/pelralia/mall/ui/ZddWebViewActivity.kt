/*
 * Opens a single web page, taken from the Intent extras, in the layout's webView with JavaScript
 * switched on. onDestroy tears that view down before the activity goes.
 */
package com.pelralia.mall.ui

import android.os.Bundle
import android.text.TextUtils
import com.tencent.smtt.sdk.WebViewClient
import com.pelralia.mall.BaseActivity
import com.pelralia.mall.R
import kotlinx.android.synthetic.main.activity_web_view.*

/**
 * Web page screen: the "title" extra goes in the action bar, the "url" extra is loaded.
 */
class ZddWebViewActivity : BaseActivity() {

    override fun initView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_web_view)
        // The theme must give this screen an action bar, because the !! throws otherwise.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        title = intent.getStringExtra("title")
        webView.settings.javaScriptEnabled = true
        // Links open inside this screen rather than in a browser.
        webView.setWebViewClient(WebViewClient())
        val url = intent.getStringExtra("url")
        // Without a url extra nothing is loaded and the page stays blank.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url)
        }
    }

    override fun onDestroy() {
        // Loading is stopped and history cleared before destroy, and all of it happens before
        // super.onDestroy while the view is still usable.
        webView.stopLoading()
        webView.clearHistory()
        webView.clearView()
        webView.destroy()
        super.onDestroy()
    }
}
