/*
 * Plain holder for one feedback record: the problem text, the product and batch it concerns, the
 * solution text, and a status given both as a numeric id and as a display label. It also holds a
 * list of image strings.
 */
package com.pelralia.mall.model;

import java.util.List;

public final class FeedbackDetailInfo {
    /**
     * Not initialised, so getImgs returns null until setImgs is called, and callers iterating it
     * must check for that.
     */
    private List<String> imgs;
    private String problem;
    private String product;
    private String solve;
    private String batch;
    private String status_label;
    /**
     * Defaults to 0 until set. It is stored apart from status_label, and nothing here keeps the
     * two in step.
     */
    private int status_id;

    public final String getProduct() {
        return product;
    }

    public final void setProduct(String product) {
        this.product = product;
    }

    public final String getBatch() {
        return batch;
    }

    public final void setBatch(String batch) {
        this.batch = batch;
    }

    public final String getProblem() {
        return problem;
    }

    public final void setProblem(String problem) {
        this.problem = problem;
    }

    public final String getSolve() {
        return solve;
    }

    public final void setSolve(String solve) {
        this.solve = solve;
    }

    public final int getStatus_id() {
        return status_id;
    }

    public final void setStatus_id(int status_id) {
        this.status_id = status_id;
    }

    public final String getStatus_label() {
        return status_label;
    }

    public final void setStatus_label(String status_label) {
        this.status_label = status_label;
    }

    public final List<String> getImgs() {
        return imgs;
    }

    public final void setImgs(List<String> imgs) {
        this.imgs = imgs;
    }
}
