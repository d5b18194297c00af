/*
 * Serializable wrapper around a list of ProductBean entries, each pairing an int product id with a
 * name.
 */
package com.pelralia.mall.model;

import java.io.Serializable;
import java.util.List;

public final class ProductModel implements Serializable {
    /**
     * Not initialised, so getProducts returns null until setProducts runs.
     */
    private List<ProductBean> products;

    public final List<ProductBean> getProducts() {
        return products;
    }

    public final void setProducts(List<ProductBean> products) {
        this.products = products;
    }

    public static final class ProductBean implements Serializable {
        private String product_name;
        /**
         * The id is an int here, while Product.pid and CartInfo.pid are Strings, so moving ids
         * between these models needs parsing or formatting.
         */
        private int product_id;

        public final int getProduct_id() {
            return product_id;
        }

        public final void setProduct_id(int product_id) {
            this.product_id = product_id;
        }

        public final String getProduct_name() {
            return product_name;
        }

        public final void setProduct_name(String product_name) {
            this.product_name = product_name;
        }
    }
}
