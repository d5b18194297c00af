/*
 * Holds one college article for a list row: title, label, date, the live_status that chooses how
 * it opens, and the resource address that is opened. The bean does no checking, so a live_status
 * outside the documented values is kept as sent.
 */
package com.pelralia.mall.model;

/**
 * A college article. live_status picks how it opens: 0 web page, 2 live, 3 video.
 */
public final class CollegeInfo {
    private String title;
    private String live_label;
    private String date;
    /**
     * The int default of 0 applies when the value is unset, and 0 selects the web page case.
     */
    private int live_status;
    /**
     * The one address for the article, whichever of the three ways it opens.
     */
    private String resources_url;

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getLive_label() {
        return live_label;
    }

    public final void setLive_label(String live_label) {
        this.live_label = live_label;
    }

    public final String getDate() {
        return date;
    }

    public final void setDate(String date) {
        this.date = date;
    }

    public final int getLive_status() {
        return live_status;
    }

    public final void setLive_status(int live_status) {
        this.live_status = live_status;
    }

    public final String getResources_url() {
        return resources_url;
    }

    public final void setResources_url(String resources_url) {
        this.resources_url = resources_url;
    }
}
