/*
 * Holds the server's preview of an order before it is placed: contact and address, product lines,
 * ticket lines and money amounts. Its nested ProductData and TicketData have the same fields as
 * OrderDetailModel's ProductBean and TicketItemBean, so the same data travels under different
 * types. It has no status, delivery option, vehicle or driver fields, which OrderDetailModel does
 * have.
 */
package com.pelralia.mall.model;

import java.util.List;

/**
 * The server's preview of an order: the shop's address, the products, the tickets it would use
 * and the money, as strings.
 */
public final class PreOrderModel {
    private String linkman;
    private String mobile;
    private String address;
    /**
     * All money is kept as strings exactly as sent, and nothing here checks that the parts add up
     * to summoney.
     */
    private String productmoney;
    private String delivermoney;
    private String discountmoney;
    /**
     * Named pfk_money here but pft_money in OrderDetailModel, so code that copies between the two
     * must map the name.
     */
    private String pfk_money;
    private String summoney;
    /**
     * No default is given, so the list is null until set.
     */
    private List<ProductData> productdata;
    /**
     * Singular foodticket here, plural foodtickets in OrderDetailModel.
     */
    private List<TicketData> foodticket;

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

    public final String getPfk_money() {
        return pfk_money;
    }

    public final void setPfk_money(String pfk_money) {
        this.pfk_money = pfk_money;
    }

    public final String getSummoney() {
        return summoney;
    }

    public final void setSummoney(String summoney) {
        this.summoney = summoney;
    }

    public final List<ProductData> getProductdata() {
        return productdata;
    }

    public final void setProductdata(List<ProductData> productdata) {
        this.productdata = productdata;
    }

    public final List<TicketData> getFoodticket() {
        return foodticket;
    }

    public final void setFoodticket(List<TicketData> foodticket) {
        this.foodticket = foodticket;
    }

    /**
     * One product line of the preview. amount is an int, and the other fields are strings kept as
     * sent.
     */
    public static final class ProductData {
        private String name;
        private String format;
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
     * One ticket line the preview would use: name, an int amount and money as a string.
     */
    public static final class TicketData {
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
