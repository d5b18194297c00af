/*
 * Maps the whole home tab response into one object with four parts, each a nested bean. Labels and
 * banners are flat lists. Products arrive grouped by brand through ProductBrand. tickets is a
 * single Ticket campaign that carries its own product list. Product has every AppCartInfo field
 * plus videoessay_url, but nothing here converts one into the other.
 */
package com.pelralia.mall.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The home tab: category labels, banners, products by brand and the pre-sale ticket campaign.
 */
public final class HomeModel {
    /**
     * No default is given, so the list is null until set.
     */
    private List<Label> labels;
    private List<Banner> banners;
    private List<ProductBrand> products;
    /**
     * Singular despite the plural name: one campaign, whose entries are in its own products list.
     */
    private Ticket tickets;

    public final List<Label> getLabels() {
        return labels;
    }

    public final void setLabels(List<Label> labels) {
        this.labels = labels;
    }

    public final List<Banner> getBanners() {
        return banners;
    }

    public final void setBanners(List<Banner> banners) {
        this.banners = banners;
    }

    public final List<ProductBrand> getProducts() {
        return products;
    }

    public final void setProducts(List<ProductBrand> products) {
        this.products = products;
    }

    public final Ticket getTickets() {
        return tickets;
    }

    public final void setTickets(Ticket tickets) {
        this.tickets = tickets;
    }

    /**
     * A category entry: its name and image address, both strings.
     */
    public static final class Label {
        private String label_name;
        private String label_img;

        public final String getLabel_name() {
            return label_name;
        }

        public final void setLabel_name(String label_name) {
            this.label_name = label_name;
        }

        public final String getLabel_img() {
            return label_img;
        }

        public final void setLabel_img(String label_img) {
            this.label_img = label_img;
        }
    }

    /**
     * One banner, where title, link and img are strings kept as sent.
     */
    public static final class Banner {
        private String title;
        private String link;
        private String img;

        public final String getTitle() {
            return title;
        }

        public final void setTitle(String title) {
            this.title = title;
        }

        public final String getLink() {
            return link;
        }

        public final void setLink(String link) {
            this.link = link;
        }

        public final String getImg() {
            return img;
        }

        public final void setImg(String img) {
            this.img = img;
        }
    }

    /**
     * A brand heading with its products. brandproduct keeps the order it was set in.
     */
    public static final class ProductBrand {
        private String brandname;
        private List<Product> brandproduct;

        public final String getBrandname() {
            return brandname;
        }

        public final void setBrandname(String brandname) {
            this.brandname = brandname;
        }

        public final List<Product> getBrandproduct() {
            return brandproduct;
        }

        public final void setBrandproduct(List<Product> brandproduct) {
            this.brandproduct = brandproduct;
        }
    }

    /**
     * A product inside a brand group. pid, pname, img, detail, collect and formats match
     * AppCartInfo, and videoessay_url is extra.
     */
    public static final class Product {
        private String pid;
        private String pname;
        private String img;
        private String detail;
        /**
         * Only Product carries this address; AppCartInfo has no field for it, so it is dropped if
         * a product is copied into the cart.
         */
        private String videoessay_url;
        private int collect;
        /**
         * Empty by default, like AppCartInfo's, so it can be iterated when it is never set.
         */
        private List<Format> formats = new ArrayList<>();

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

        public final String getDetail() {
            return detail;
        }

        public final void setDetail(String detail) {
            this.detail = detail;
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

        public final List<Format> getFormats() {
            return formats;
        }

        public final void setFormats(List<Format> formats) {
            this.formats = formats;
        }
    }

    /**
     * status 1 not started, 2 running (time_left seconds to the end), other values ended.
     */
    public static final class Ticket {
        /**
         * The int default of 0 applies when the value is unset. Since only 1 and 2 are named, 0
         * falls in the ended group.
         */
        private int status;
        /**
         * Meaningful while status is 2. For example, 3725 means 1 h 2 min 5 s left (3600 + 120 +
         * 5).
         */
        private int time_left;
        /**
         * Start and end are strings kept as sent and are not parsed here.
         */
        private String start_time;
        private String end_time;
        /**
         * Entries are the lighter TicketBean, which lacks the pid, unit and minimum amount that
         * TicketModel.TicketInfo carries.
         */
        private List<TicketBean> products;

        public final int getStatus() {
            return status;
        }

        public final void setStatus(int status) {
            this.status = status;
        }

        public final int getTime_left() {
            return time_left;
        }

        public final void setTime_left(int time_left) {
            this.time_left = time_left;
        }

        public final String getStart_time() {
            return start_time;
        }

        public final void setStart_time(String start_time) {
            this.start_time = start_time;
        }

        public final String getEnd_time() {
            return end_time;
        }

        public final void setEnd_time(String end_time) {
            this.end_time = end_time;
        }

        public final List<TicketBean> getProducts() {
            return products;
        }

        public final void setProducts(List<TicketBean> products) {
            this.products = products;
        }

        /**
         * Both prices stay strings, so comparing them needs parsing first. As text, "9.9" sorts
         * above "12" because '9' comes after '1'.
         */
        public static final class TicketBean {
            private String name;
            private String image;
            private String price;
            private String org_price;

            public final String getName() {
                return name;
            }

            public final void setName(String name) {
                this.name = name;
            }

            public final String getImage() {
                return image;
            }

            public final void setImage(String image) {
                this.image = image;
            }

            public final String getPrice() {
                return price;
            }

            public final void setPrice(String price) {
                this.price = price;
            }

            public final String getOrg_price() {
                return org_price;
            }

            public final void setOrg_price(String org_price) {
                this.org_price = org_price;
            }
        }
    }
}
