/*
 * Holds one row of a ticket's history: order id and number, a date-time string and a count. One
 * type serves both consume and buy records, so the order fields belong to consume records.
 */
package com.pelralia.mall.model;

/**
 * A consume record (with the order that used the tickets) or a buy record of a pre-sale ticket.
 */
public final class TicketDetailInfo {
    private String order_id;
    private String ordernumber;
    private String datetime;
    /**
     * How many tickets the record covers; the int default of 0 applies when unset.
     */
    private int nums;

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

    public final String getDatetime() {
        return datetime;
    }

    public final void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public final int getNums() {
        return nums;
    }

    public final void setNums(int nums) {
        this.nums = nums;
    }
}
