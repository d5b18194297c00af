// Stand-in for the browser engine's WebViewClient (com.tencent.smtt.sdk): told when a page starts
// and finishes loading in the stand-in WebView. Links stay inside the view once a client is set.
package com.tencent.smtt.sdk;

import android.graphics.Bitmap;

public class WebViewClient {

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView view, String url) {
    }
}
