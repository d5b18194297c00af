/*
 * Holds a broker id and a timestamp, both kept as strings with no parsing.
 */
package com.pelralia.mall.model;

public final class QrCodeInfo {
    private String broker_id;
    private String timestamp;

    public final String getBroker_id() {
        return broker_id;
    }

    public final void setBroker_id(String broker_id) {
        this.broker_id = broker_id;
    }

    public final String getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
