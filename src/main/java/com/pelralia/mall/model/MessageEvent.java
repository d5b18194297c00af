/*
 * Immutable event carrying a code together with a product id, a format id, a number and a source
 * tag. Every field is final and set once in the constructor, with no setters, so receivers cannot
 * change what a sender posted.
 */
package com.pelralia.mall.model;

public final class MessageEvent {
    private final String code;
    private final String pid;
    private final String pf_id;
    private final int number;
    private final String from;

    /**
     * Arguments are stored as given, with no null or range checks, so number may be zero or
     * negative.
     */
    public MessageEvent(String code, String pid, String pf_id, int number, String from) {
        this.code = code;
        this.pid = pid;
        this.pf_id = pf_id;
        this.number = number;
        this.from = from;
    }

    public final String getCode() {
        return this.code;
    }

    public final String getFrom() {
        return this.from;
    }

    public final int getNumber() {
        return this.number;
    }

    public final String getPf_id() {
        return this.pf_id;
    }

    public final String getPid() {
        return this.pid;
    }
}
