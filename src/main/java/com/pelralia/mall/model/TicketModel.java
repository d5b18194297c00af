/*
 * Maps the pre-sale ticket screen's response: the campaign's status and timing, plus its ticket
 * products as TicketInfo. It has the same campaign fields as HomeModel.Ticket, but its entries are
 * the fuller TicketInfo. TicketInfo adds pid, detail, unit, the least amount, the sold share, a
 * sale status and the on-screen count. Only TicketInfo is Serializable; TicketModel itself is not.
 */
package com.pelralia.mall.model;

import java.io.Serializable;
import java.util.List;

/**
 * The pre-sale ticket campaign. status 1 not started, 2 running (time_left seconds to the end),
 * other values ended.
 */
public final class TicketModel {
    /**
     * The int default of 0 applies when the value is unset. Since only 1 and 2 are named, 0 falls
     * in the ended group.
     */
    private int status;
    /**
     * Meaningful while status is 2. For example, 90061 seconds is 1 day, 1 h, 1 min and 1 s (86400
     * + 3600 + 60 + 1).
     */
    private int time_left;
    private String start_time;
    private String end_time;
    /**
     * Unlike HomeModel.Ticket's TicketBean, these entries carry a pid identifying the ticket.
     */
    private List<TicketInfo> products;

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final int getTime_left() {
        return time_left;
    }

    public final void setTime_left(int time_left) {
        this.time_left = time_left;
    }

    public final String getStart_time() {
        return start_time;
    }

    public final void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public final String getEnd_time() {
        return end_time;
    }

    public final void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public final List<TicketInfo> getProducts() {
        return products;
    }

    public final void setProducts(List<TicketInfo> products) {
        this.products = products;
    }

    /**
     * Serializable because the chosen tickets go into an Intent. format is the least amount to buy;
     * number is the count chosen on screen, never sent by the server.
     */
    public static final class TicketInfo implements Serializable {
        private String pid;
        private String name;
        private String image;
        private String detail;
        /**
         * Both prices are strings, so they must be parsed before any arithmetic.
         */
        private String price;
        private String org_price;
        private String unit;
        /**
         * An int here, while format in the order beans is text. A chosen count below this value is
         * under the least amount.
         */
        private int format;
        /**
         * An int kept as sent; no range is enforced here.
         */
        private int sold_percentage;
        /**
         * status_id is the sale status code and status_label is its text, both kept as sent; no
         * code values are defined here.
         */
        private int status_id;
        private String status_label;
        /**
         * The int default of 0 stands until setNumber is called.
         */
        private int number;

        public final String getPid() {
            return pid;
        }

        public final void setPid(String pid) {
            this.pid = pid;
        }

        public final String getName() {
            return name;
        }

        public final void setName(String name) {
            this.name = name;
        }

        public final String getImage() {
            return image;
        }

        public final void setImage(String image) {
            this.image = image;
        }

        public final String getDetail() {
            return detail;
        }

        public final void setDetail(String detail) {
            this.detail = detail;
        }

        public final String getPrice() {
            return price;
        }

        public final void setPrice(String price) {
            this.price = price;
        }

        public final String getOrg_price() {
            return org_price;
        }

        public final void setOrg_price(String org_price) {
            this.org_price = org_price;
        }

        public final String getUnit() {
            return unit;
        }

        public final void setUnit(String unit) {
            this.unit = unit;
        }

        public final int getFormat() {
            return format;
        }

        public final void setFormat(int format) {
            this.format = format;
        }

        public final int getSold_percentage() {
            return sold_percentage;
        }

        public final void setSold_percentage(int sold_percentage) {
            this.sold_percentage = sold_percentage;
        }

        public final int getStatus_id() {
            return status_id;
        }

        public final void setStatus_id(int status_id) {
            this.status_id = status_id;
        }

        public final String getStatus_label() {
            return status_label;
        }

        public final void setStatus_label(String status_label) {
            this.status_label = status_label;
        }

        public final int getNumber() {
            return number;
        }

        public final void setNumber(int number) {
            this.number = number;
        }
    }
}
