/*
 * Holds one complaint row: id, order number, product, status label and date, all as strings.
 * Because status_label is ready-made text, no status code is mapped here, unlike OrderInfo's int
 * status.
 */
package com.pelralia.mall.model;

/**
 * A row of the shop's complaint list; fd_id opens its detail.
 */
public final class FeedBackInfo {
    /**
     * Kept as a string and passed on unchanged when opening the detail.
     */
    private String fd_id;
    private String ordernumber;
    private String product;
    private String status_label;
    /**
     * A date string that is shown as sent and not parsed.
     */
    private String back_date;

    public final String getFd_id() {
        return fd_id;
    }

    public final void setFd_id(String fd_id) {
        this.fd_id = fd_id;
    }

    public final String getOrdernumber() {
        return ordernumber;
    }

    public final void setOrdernumber(String ordernumber) {
        this.ordernumber = ordernumber;
    }

    public final String getProduct() {
        return product;
    }

    public final void setProduct(String product) {
        this.product = product;
    }

    public final String getStatus_label() {
        return status_label;
    }

    public final void setStatus_label(String status_label) {
        this.status_label = status_label;
    }

    public final String getBack_date() {
        return back_date;
    }

    public final void setBack_date(String back_date) {
        this.back_date = back_date;
    }
}
