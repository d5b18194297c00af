/*
 * Holds one ticket entry: an id, a name and an amount, all as strings.
 */
package com.pelralia.mall.model;

public final class MyTicketInfo {
    private String pft_id;
    private String pft_name;
    /**
     * amount is a String rather than a number, so callers must parse it before any arithmetic; it
     * is null until set.
     */
    private String amount;

    public final String getPft_id() {
        return pft_id;
    }

    public final void setPft_id(String pft_id) {
        this.pft_id = pft_id;
    }

    public final String getPft_name() {
        return pft_name;
    }

    public final void setPft_name(String pft_name) {
        this.pft_name = pft_name;
    }

    public final String getAmount() {
        return amount;
    }

    public final void setAmount(String amount) {
        this.amount = amount;
    }
}
