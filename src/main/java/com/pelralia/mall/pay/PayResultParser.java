/*
 * Pulls the resultStatus code out of the raw string Alipay returns, using a plain text search with
 * no other parsing.
 */
package com.pelralia.mall.pay;

/**
 * Reads Alipay's raw result, "resultStatus={9000};result={...};memo={...}".
 */
public class PayResultParser {

    private final String rawResult;

    public PayResultParser(String rawResult) {
        this.rawResult = rawResult;
    }

    /**
     * The value inside resultStatus={...}: "9000" paid, "8000" being confirmed, other codes
     * failed. "" when the result holds none.
     */
    public String parseResultStatus() {
        String key = "resultStatus={";
        int start = rawResult == null ? -1 : rawResult.indexOf(key);
        if (start < 0) {
            return "";
        }
        start += key.length();
        // The value ends at the first closing brace after the key, so "resultStatus={9000};..."
        // gives "9000". Null input or a missing brace gives "".
        int end = rawResult.indexOf('}', start);
        return end < 0 ? "" : rawResult.substring(start, end);
    }
}
