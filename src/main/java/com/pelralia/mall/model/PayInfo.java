/*
 * Holds what a payment step needs: an order id, an order number and the money due, all as strings.
 * It implements Serializable, so an instance can be written out and read back whole.
 */
package com.pelralia.mall.model;

import java.io.Serializable;

public final class PayInfo implements Serializable {
    private String order_id;
    private String ordernumber;
    /**
     * money is a string, and its format is not checked here.
     */
    private String money;

    public final String getOrder_id() {
        return order_id;
    }

    public final void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public final String getOrdernumber() {
        return ordernumber;
    }

    public final void setOrdernumber(String ordernumber) {
        this.ordernumber = ordernumber;
    }

    public final String getMoney() {
        return money;
    }

    public final void setMoney(String money) {
        this.money = money;
    }
}
