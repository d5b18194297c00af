/*
 * Holds one cart entry as a product id plus the quantity chosen for each of its formats, where
 * each FormatInfo pairs a format id with an amount. Both the outer class and FormatInfo are
 * Serializable, so a whole entry can be written out and read back as one object.
 */
package com.pelralia.mall.model;

import java.io.Serializable;
import java.util.ArrayList;

public final class CartInfo implements Serializable {
    private String pid;
    /**
     * Starts as an empty list, so getFormats can be appended to without a null check until
     * setFormats replaces it, possibly with null.
     */
    private ArrayList<FormatInfo> formats = new ArrayList<>();

    public final String getPid() {
        return pid;
    }

    public final void setPid(String pid) {
        this.pid = pid;
    }

    public final ArrayList<FormatInfo> getFormats() {
        return formats;
    }

    public final void setFormats(ArrayList<FormatInfo> formats) {
        this.formats = formats;
    }

    public static final class FormatInfo implements Serializable {
        private String pf_id;
        private int amount;

        public final String getPf_id() {
            return pf_id;
        }

        public final void setPf_id(String pf_id) {
            this.pf_id = pf_id;
        }

        public final int getAmount() {
            return amount;
        }

        public final void setAmount(int amount) {
            this.amount = amount;
        }
    }
}
