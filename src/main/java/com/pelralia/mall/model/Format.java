/*
 * Describes one sellable format of a product: its id, format text, sell and original prices, sell
 * unit, status, and two int quantities. Prices are kept as strings, so any arithmetic on them
 * needs parsing by the caller. It implements Serializable, which lets
 * ProductInfo.SecondClassLabel.Product, a Serializable class holding a list of these, be
 * serialized.
 */
package com.pelralia.mall.model;

import java.io.Serializable;

public final class Format implements Serializable {
    private String pf_id;
    private String format;
    /**
     * Both prices are plain strings; no parsing or validation happens here.
     */
    private String sell_price;
    private String original_price;
    private String sell_unit;
    private String status_label;
    /**
     * This status id is a String, unlike the int status_id in FeedbackDetailInfo, so comparisons
     * must use equals rather than ==.
     */
    private String status_id;
    /**
     * buy_amount and amount are separate ints, both 0 by default, and nothing here relates one to
     * the other.
     */
    private int buy_amount;
    private int amount;

    public final String getPf_id() {
        return pf_id;
    }

    public final void setPf_id(String pf_id) {
        this.pf_id = pf_id;
    }

    public final String getFormat() {
        return format;
    }

    public final void setFormat(String format) {
        this.format = format;
    }

    public final String getSell_price() {
        return sell_price;
    }

    public final void setSell_price(String sell_price) {
        this.sell_price = sell_price;
    }

    public final String getOriginal_price() {
        return original_price;
    }

    public final void setOriginal_price(String original_price) {
        this.original_price = original_price;
    }

    public final String getSell_unit() {
        return sell_unit;
    }

    public final void setSell_unit(String sell_unit) {
        this.sell_unit = sell_unit;
    }

    public final String getStatus_id() {
        return status_id;
    }

    public final void setStatus_id(String status_id) {
        this.status_id = status_id;
    }

    public final String getStatus_label() {
        return status_label;
    }

    public final void setStatus_label(String status_label) {
        this.status_label = status_label;
    }

    public final int getBuy_amount() {
        return buy_amount;
    }

    public final void setBuy_amount(int buy_amount) {
        this.buy_amount = buy_amount;
    }

    public final int getAmount() {
        return amount;
    }

    public final void setAmount(int amount) {
        this.amount = amount;
    }
}
