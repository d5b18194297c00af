/*
 * Starts an Alipay payment for one order and returns the outcome through the caller's Handler. pay
 * builds a key=value order string from the fields set in the constructor, closes the shared
 * LoadingDialog, then runs PayTask on a new thread. The raw result string arrives as msg.obj of a
 * PAY_RESULT message, where PayResultParser can read it.
 */
package com.pelralia.mall.pay;

import android.app.Activity;
import android.os.Handler;

import com.alipay.sdk.app.PayTask;
import com.pelralia.mall.view.LoadingDialog;

import java.util.Locale;

/**
 * Pays an order through Alipay: builds the order string, hands it to Alipay's PayTask away from
 * the main thread and sends the raw result to the handler as a message whose what is PAY_RESULT.
 */
public class AlipayTask {

    /** The what of the result message; both pay screens wait for it. */
    public static final int PAY_RESULT = 6;

    // Merchant ids given by Alipay; placeholders, like the app id in ApiService.
    private static final String PARTNER = "YOUR_ALIPAY_PARTNER";
    private static final String SELLER = "YOUR_ALIPAY_SELLER";

    private final String orderNumber;
    private final float money;
    private final Handler handler;
    private final Activity activity;
    private final String notifyUrl;

    public AlipayTask(String orderNumber, float money, Handler handler, Activity activity, String notifyUrl) {
        this.orderNumber = orderNumber;
        this.money = money;
        this.handler = handler;
        this.activity = activity;
        this.notifyUrl = notifyUrl;
    }

    public void pay(String subject) {
        // Every value is wrapped in double quotes and the pairs are joined by &. total_fee always
        // has two decimals, and Locale.US keeps a dot as the separator, so 12.5f becomes "12.50".
        final String orderInfo = "partner=\"" + PARTNER + "\""
                + "&seller_id=\"" + SELLER + "\""
                + "&out_trade_no=\"" + orderNumber + "\""
                + "&subject=\"" + subject + "\""
                + "&body=\"" + subject + "\""
                + "&total_fee=\"" + String.format(Locale.US, "%.2f", money) + "\""
                + "&notify_url=\"" + notifyUrl + "\""
                + "&service=\"mobile.securitypay.pay\""
                + "&payment_type=\"1\""
                + "&_input_charset=\"utf-8\"";
        // Alipay's own screen takes over from the submit dialog.
        LoadingDialog.dismiss();
        // Each call gets a new thread because PayTask.pay blocks. The result goes back through the
        // handler, so it is handled on that handler's looper thread, not on this worker.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // pay blocks until the payment ends.
                String result = new PayTask(activity).pay(orderInfo, true);
                handler.obtainMessage(PAY_RESULT, result).sendToTarget();
            }
        }).start();
    }
}
