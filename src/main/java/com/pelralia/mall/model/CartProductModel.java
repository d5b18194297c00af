/*
 * Groups a discount text with a list of AppCartInfo products. The list has no default, so
 * getProducts returns null until setProducts is called.
 */
package com.pelralia.mall.model;

import java.util.List;

public final class CartProductModel {
    private String discount_info;
    private List<AppCartInfo> products;

    public final String getDiscount_info() {
        return discount_info;
    }

    public final void setDiscount_info(String discount_info) {
        this.discount_info = discount_info;
    }

    public final List<AppCartInfo> getProducts() {
        return products;
    }

    public final void setProducts(List<AppCartInfo> products) {
        this.products = products;
    }
}
