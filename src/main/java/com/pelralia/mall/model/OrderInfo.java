/*
 * Holds one row of the order list: order id, order number, delivery label and time, the money
 * string and an int status. status uses the same codes as OrderDetailModel, and the int default of
 * 0 matches none of them. order_id and ordernumber are separate strings, and both are kept as
 * sent.
 */
package com.pelralia.mall.model;

/**
 * A row of the order list. status uses the codes of OrderDetailModel.
 */
public final class OrderInfo {
    /**
     * A different field from ordernumber; both are strings kept unchanged.
     */
    private String order_id;
    private String ordernumber;
    private String delivertype_label;
    private String delivertime;
    /**
     * A single money string for the row, not broken into parts as on the detail screen.
     */
    private String money;
    private int status;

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

    public final String getDelivertype_label() {
        return delivertype_label;
    }

    public final void setDelivertype_label(String delivertype_label) {
        this.delivertype_label = delivertype_label;
    }

    public final String getDelivertime() {
        return delivertime;
    }

    public final void setDelivertime(String delivertime) {
        this.delivertime = delivertime;
    }

    public final String getMoney() {
        return money;
    }

    public final void setMoney(String money) {
        this.money = money;
    }

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }
}
