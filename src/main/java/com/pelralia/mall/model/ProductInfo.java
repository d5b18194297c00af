/*
 * Models a brand catalogue as three nested levels: a brand name with a list of SecondClassLabel
 * groups, each group a type name with a list of Product entries, and each Product with its own
 * list of Format options. Data is only reachable downward, since no level keeps a reference to its
 * parent. SecondClassLabel and Product implement Serializable, but ProductInfo itself does not. As
 * a result, a group or a product can be serialized on its own, while the whole brand object
 * cannot.
 */
package com.pelralia.mall.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class ProductInfo {
    private String brandname;
    /**
     * Unlike the inner lists, this one has no default, so it is null until setBrandproduct is
     * called.
     */
    private List<SecondClassLabel> brandproduct;

    public final String getBrandname() {
        return brandname;
    }

    public final void setBrandname(String brandname) {
        this.brandname = brandname;
    }

    public final List<SecondClassLabel> getBrandproduct() {
        return brandproduct;
    }

    public final void setBrandproduct(List<SecondClassLabel> brandproduct) {
        this.brandproduct = brandproduct;
    }

    public static final class SecondClassLabel implements Serializable {
        /**
         * Defaults to an empty list, so getProducttypeproduct and toString work before any setter
         * runs. Passing null to setProducttypeproduct makes toString throw NullPointerException.
         */
        private List<Product> producttypeproduct = new ArrayList();
        private String producttypename;

        /**
         * One product: its id, name, image string, format options, detail and type strings, a
         * video URL string and an int collect value that defaults to 0.
         */
        public static final class Product implements Serializable {
            private String pid;
            private String pname;
            private String img;
            /**
             * Empty by default, so getFormats returns null only after setFormats is given null.
             */
            private List<Format> formats = new ArrayList<>();
            private String detail;
            private String type;
            private String videoessay_url;
            private int collect;

            public final String getPid() {
                return pid;
            }

            public final void setPid(String pid) {
                this.pid = pid;
            }

            public final String getPname() {
                return pname;
            }

            public final void setPname(String pname) {
                this.pname = pname;
            }

            public final String getImg() {
                return img;
            }

            public final void setImg(String img) {
                this.img = img;
            }

            public final List<Format> getFormats() {
                return formats;
            }

            public final void setFormats(List<Format> formats) {
                this.formats = formats;
            }

            public final String getDetail() {
                return detail;
            }

            public final void setDetail(String detail) {
                this.detail = detail;
            }

            public final String getType() {
                return type;
            }

            public final void setType(String type) {
                this.type = type;
            }

            public final String getVideoessay_url() {
                return videoessay_url;
            }

            public final void setVideoessay_url(String videoessay_url) {
                this.videoessay_url = videoessay_url;
            }

            public final int getCollect() {
                return collect;
            }

            public final void setCollect(int collect) {
                this.collect = collect;
            }
        }

        public final String getProducttypename() {
            return producttypename;
        }

        public final void setProducttypename(String producttypename) {
            this.producttypename = producttypename;
        }

        public final List<Product> getProducttypeproduct() {
            return producttypeproduct;
        }

        public final void setProducttypeproduct(List<Product> producttypeproduct) {
            this.producttypeproduct = producttypeproduct;
        }

        /**
         * Prints only the product list through List.toString. Product does not override toString,
         * so each entry appears as the default Object.toString text, and the type name is left
         * out.
         */
        @Override
        public String toString() {
            return this.producttypeproduct.toString();
        }
    }
}
