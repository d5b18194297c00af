/*
 * Runs a WeChat payment in two stages of an AsyncTask. doInBackground runs off the main thread and
 * asks PrepayService for a prepay id for the trade number and the amount in whole cents.
 * onPostExecute runs back on the main thread: it closes the shared LoadingDialog, builds and signs
 * a PayReq from that id and hands it to msgApi. The outcome of the payment itself is not seen
 * here; this task only shows a toast when no request could be sent.
 */
package com.pelralia.mall.pay;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelralia.mall.util.Md5Utils;
import com.pelralia.mall.view.LoadingDialog;
import com.pelralia.mall.view.ToastUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.Locale;
import java.util.UUID;

import example.wxpay.PrepayService;

/**
 * Pays an order through WeChat: asks the WeChat payment service for a prepaid order for the trade
 * number and amount, then sends the signed pay request to the WeChat app through msgApi. When no
 * request can be sent the screen shows that the payment failed.
 */
public class WxPayTask extends AsyncTask<Void, Void, String> {

    // Ids and key given by WeChat Pay; placeholders, like the app id in ApiService.
    private static final String APP_ID = "YOUR_WX_APP_ID";
    private static final String MCH_ID = "YOUR_WX_MCH_ID";
    private static final String API_KEY = "YOUR_WX_API_KEY";

    private final Context context;
    private final String outTradeNo;
    private final float totalFee;
    private final IWXAPI msgApi;
    private final String notifyUrl;

    public WxPayTask(Context context, String outTradeNo, float totalFee, IWXAPI msgApi, String notifyUrl) {
        this.context = context;
        this.outTradeNo = outTradeNo;
        this.totalFee = totalFee;
        this.msgApi = msgApi;
        this.notifyUrl = notifyUrl;
    }

    /** Returns the prepay id, or null when the service refuses the order. */
    @Override
    protected String doInBackground(Void... params) {
        // WeChat takes the amount in cents.
        return PrepayService.prepay(APP_ID, MCH_ID, outTradeNo, Math.round(totalFee * 100), notifyUrl);
    }

    @Override
    protected void onPostExecute(String prepayId) {
        LoadingDialog.dismiss();
        // sent starts false, so an empty or null prepay id and a refused sendReq both end at the
        // same failure toast.
        boolean sent = false;
        if (!TextUtils.isEmpty(prepayId)) {
            PayReq req = new PayReq();
            req.appId = APP_ID;
            req.partnerId = MCH_ID;
            req.prepayId = prepayId;
            req.packageValue = "Sign=WXPay";
            // Each request gets a new 32-character nonce and a time in whole seconds. Both go into
            // the sign, so they must be set before it is computed.
            req.nonceStr = UUID.randomUUID().toString().replace("-", "");
            req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
            // WeChat's sign: the fields in name order, then the API key, MD5 in capitals.
            req.sign = Md5Utils.md5Hex("appid=" + req.appId + "&noncestr=" + req.nonceStr
                    + "&package=" + req.packageValue + "&partnerid=" + req.partnerId
                    + "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp
                    + "&key=" + API_KEY).toUpperCase(Locale.US);
            // registerApp runs right before every send, so msgApi is registered with this app id
            // whatever the caller did with it before.
            msgApi.registerApp(APP_ID);
            // False when the WeChat app is missing or refuses the request.
            sent = msgApi.sendReq(req);
        }
        if (!sent) {
            ToastUtil.show(context, "支付失败");
        }
    }
}
