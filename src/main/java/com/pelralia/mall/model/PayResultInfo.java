/*
 * Holds the outcome of a payment: the order number and the amount paid.
 */
package com.pelralia.mall.model;

public final class PayResultInfo {
    private String ordernumber;
    /**
     * Unlike PayInfo.money, this amount is a double, so values may carry binary rounding error.
     */
    private double pay_money;

    public final String getOrdernumber() {
        return ordernumber;
    }

    public final void setOrdernumber(String ordernumber) {
        this.ordernumber = ordernumber;
    }

    public final double getPay_money() {
        return pay_money;
    }

    public final void setPay_money(double pay_money) {
        this.pay_money = pay_money;
    }
}
