/*
 * Holds one product placed in the app-wide cart: id, name, detail text, image, the collect value
 * and the formats chosen for it. Instances live in MallApplication's shared list, so changing one
 * is seen by every screen that reads that list. HomeModel.Product has the same fields plus a video
 * address.
 */
package com.pelralia.mall.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A product in the app-wide cart, with the formats and amounts put in the cart.
 */
public final class AppCartInfo {
    private String pid;
    private String pname;
    private String detail;
    private String img;
    private int collect;
    /**
     * Starts as an empty list, so formats can be added without a null check. setFormats can still
     * replace it, including with null.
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

    public final String getDetail() {
        return detail;
    }

    public final void setDetail(String detail) {
        this.detail = detail;
    }

    public final String getImg() {
        return img;
    }

    public final void setImg(String img) {
        this.img = img;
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
        // Keeps the caller's list object itself, so later edits to that list show up here.
        this.formats = formats;
    }
}
