/*
 * Immutable event that carries only a code string, set once in the constructor, for messages
 * needing no product data.
 */
package com.pelralia.mall.model;

public final class MessageEventOnlyCode {
    private final String code;

    public MessageEventOnlyCode(String code) {
        this.code = code;
    }

    public final String getCode() {
        return this.code;
    }
}
