/*
 * Carries one order product line for the shortage report as a plain bean. sop_id and pname
 * identify and name the line, and amount is kept as the server sends it. number is an int, so it
 * reads 0 until the screen sets a count.
 */
package com.pelralia.mall.model;

import java.io.Serializable;

/**
 * One product line of an order, offered on the shortage report screen. Serializable because the
 * list goes into an Intent. number is the shortage count chosen on screen, never sent by the server.
 */
public final class AbsentInfo implements Serializable {
    private String sop_id;
    private String pname;
    private int amount;
    /**
     * The int default of 0 stands until setNumber is called.
     */
    private int number;

    public final String getSop_id() {
        return sop_id;
    }

    public final void setSop_id(String sop_id) {
        this.sop_id = sop_id;
    }

    public final String getPname() {
        return pname;
    }

    public final void setPname(String pname) {
        this.pname = pname;
    }

    public final int getAmount() {
        return amount;
    }

    public final void setAmount(int amount) {
        this.amount = amount;
    }

    public final int getNumber() {
        return number;
    }

    public final void setNumber(int number) {
        this.number = number;
    }
}
