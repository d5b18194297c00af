/*
 * Holds one order as shown on the order detail screen. It carries contact and address, the chosen
 * delivery option and time, vehicle and driver, a remark, five money amounts, and two lists: the
 * products bought and the tickets applied. status uses the codes in the class comment, which
 * OrderInfo shares. Money stays in strings, so any arithmetic must parse them first.
 */
package com.pelralia.mall.model;

import java.util.List;

/**
 * One order with its products, the tickets it used and its money. Money values are strings.
 * status: 5 unpaid, 10 not reviewed, 20 reviewed, 50 dispatched, 60 completed, 80 cancelled.
 */
public final class OrderDetailModel {
    private String ordernumber;
    /**
     * The codes are spaced out, not consecutive. The int default of 0 matches none of them, and
     * nothing here rejects other values.
     */
    private int status;
    private String linkman;
    private String mobile;
    private String address;
    /**
     * Kept as a string, like DeliverModel.DeliverInfo's id; delivertype_label beside it holds
     * text.
     */
    private String delivertype_id;
    private String delivertype_label;
    /**
     * A single date string, where DeliverModel offers a list of them.
     */
    private String delivertime;
    /**
     * The vehicle and driver fields stay null until set, and nothing here requires them.
     */
    private String vehiclenumber;
    private String drivername;
    private String drivermobile;
    private String remark;
    /**
     * Every money field is kept as sent. Nothing here checks that productmoney, delivermoney,
     * discountmoney and pft_money agree with summoney.
     */
    private String productmoney;
    private String delivermoney;
    private String discountmoney;
    /**
     * Named pft_money here but pfk_money in PreOrderModel. Copying between the two types must map
     * this name by hand.
     */
    private String pft_money;
    private String summoney;
    /**
     * The products of the order. ProductBean has the same fields as PreOrderModel.ProductData.
     */
    private List<ProductBean> productdata;
    /**
     * Plural foodtickets here, singular foodticket in PreOrderModel; TicketItemBean matches
     * PreOrderModel.TicketData field for field.
     */
    private List<TicketItemBean> foodtickets;

    public final String getOrdernumber() {
        return ordernumber;
    }

    public final void setOrdernumber(String ordernumber) {
        this.ordernumber = ordernumber;
    }

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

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

    public final String getDelivertype_id() {
        return delivertype_id;
    }

    public final void setDelivertype_id(String delivertype_id) {
        this.delivertype_id = delivertype_id;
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

    public final String getVehiclenumber() {
        return vehiclenumber;
    }

    public final void setVehiclenumber(String vehiclenumber) {
        this.vehiclenumber = vehiclenumber;
    }

    public final String getDrivername() {
        return drivername;
    }

    public final void setDrivername(String drivername) {
        this.drivername = drivername;
    }

    public final String getDrivermobile() {
        return drivermobile;
    }

    public final void setDrivermobile(String drivermobile) {
        this.drivermobile = drivermobile;
    }

    public final String getRemark() {
        return remark;
    }

    public final void setRemark(String remark) {
        this.remark = remark;
    }

    public final String getProductmoney() {
        return productmoney;
    }

    public final void setProductmoney(String productmoney) {
        this.productmoney = productmoney;
    }

    public final String getDelivermoney() {
        return delivermoney;
    }

    public final void setDelivermoney(String delivermoney) {
        this.delivermoney = delivermoney;
    }

    public final String getDiscountmoney() {
        return discountmoney;
    }

    public final void setDiscountmoney(String discountmoney) {
        this.discountmoney = discountmoney;
    }

    public final String getPft_money() {
        return pft_money;
    }

    public final void setPft_money(String pft_money) {
        this.pft_money = pft_money;
    }

    public final String getSummoney() {
        return summoney;
    }

    public final void setSummoney(String summoney) {
        this.summoney = summoney;
    }

    public final List<ProductBean> getProductdata() {
        return productdata;
    }

    public final void setProductdata(List<ProductBean> productdata) {
        this.productdata = productdata;
    }

    public final List<TicketItemBean> getFoodtickets() {
        return foodtickets;
    }

    public final void setFoodtickets(List<TicketItemBean> foodtickets) {
        this.foodtickets = foodtickets;
    }

    /**
     * One product line: name, format and unit are text, amount is an int, and money is a string.
     */
    public static final class ProductBean {
        private String name;
        private String format;
        /**
         * The int default of 0 applies when the value is unset.
         */
        private int amount;
        private String unit;
        private String money;

        public final String getName() {
            return name;
        }

        public final void setName(String name) {
            this.name = name;
        }

        public final String getFormat() {
            return format;
        }

        public final void setFormat(String format) {
            this.format = format;
        }

        public final int getAmount() {
            return amount;
        }

        public final void setAmount(int amount) {
            this.amount = amount;
        }

        public final String getUnit() {
            return unit;
        }

        public final void setUnit(String unit) {
            this.unit = unit;
        }

        public final String getMoney() {
            return money;
        }

        public final void setMoney(String money) {
            this.money = money;
        }
    }

    /**
     * One ticket line of the order: name, an int amount and money as a string.
     */
    public static final class TicketItemBean {
        private String name;
        private int amount;
        private String money;

        public final String getName() {
            return name;
        }

        public final void setName(String name) {
            this.name = name;
        }

        public final int getAmount() {
            return amount;
        }

        public final void setAmount(int amount) {
            this.amount = amount;
        }

        public final String getMoney() {
            return money;
        }

        public final void setMoney(String money) {
            this.money = money;
        }
    }
}
