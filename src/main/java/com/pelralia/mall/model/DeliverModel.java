/*
 * Groups what an order needs for choosing delivery: the shop's contact name, phone and address,
 * the dates offered, and the delivery options as DeliverInfo entries. It is a plain bean. Both
 * lists are kept exactly as set and stay null until set.
 */
package com.pelralia.mall.model;

import java.util.List;

/**
 * The shop's address, the delivery dates and the delivery options offered for an order.
 */
public final class DeliverModel {
    private String linkman;
    private String mobile;
    private String address;
    /**
     * Each date is a string kept as sent, and nothing here parses it. OrderDetailModel later holds
     * a single delivertime string.
     */
    private List<String> delivertime;
    /**
     * Kept in the order it was set; nothing here sorts or filters the options.
     */
    private List<DeliverInfo> deliver;

    public final String getLinkman() {
        return linkman;
    }

    public final void setLinkman(String linkman) {
        this.linkman = linkman;
    }

    public final String getMobile() {
        return mobile;
    }

    public final void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public final String getAddress() {
        return address;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final List<String> getDelivertime() {
        return delivertime;
    }

    public final void setDelivertime(List<String> delivertime) {
        this.delivertime = delivertime;
    }

    public final List<DeliverInfo> getDeliver() {
        return deliver;
    }

    public final void setDeliver(List<DeliverInfo> deliver) {
        this.deliver = deliver;
    }

    /**
     * One delivery option. id identifies it, and type and remark are strings kept as sent.
     */
    public static final class DeliverInfo {
        private String id;
        private String type;
        private String remark;

        public final String getId() {
            return id;
        }

        public final void setId(String id) {
            this.id = id;
        }

        public final String getType() {
            return type;
        }

        public final void setType(String type) {
            this.type = type;
        }

        public final String getRemark() {
            return remark;
        }

        public final void setRemark(String remark) {
            this.remark = remark;
        }
    }
}
