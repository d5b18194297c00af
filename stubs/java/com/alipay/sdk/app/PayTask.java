/*
 * Stand-in for Alipay's PayTask (the Alipay SDK is not served). No payment takes place: every order
 * answers cancelled (6001), unless a test's own call to setPaidForTest(true) makes it answer paid
 * (9000).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static volatile boolean paidForTest;

    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public PayTask(Activity activity) {
    }

    /** Returns the raw result "resultStatus={...};result={...};memo={...}". */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        if (paidForTest) {
            return "resultStatus={9000};result={" + orderInfo + "&success=\"true\"};memo={}";
        }
        return "resultStatus={6001};result={};memo={用户中途取消}";
    }
}
