/*
 * Describes one city by id and name, together with a list of labels that can each be checked or
 * unchecked. LabelInfo carries its selection flag next to the label id and name, so selection
 * state lives inside the data list itself rather than in a separate structure.
 */
package com.pelralia.mall.model;

import java.util.List;

public final class PreloadCityInfo {
    private String city_id;
    private String city_name;
    /**
     * Not initialised, so getLabels returns null until setLabels is called.
     */
    private List<LabelInfo> labels;

    public final String getCity_id() {
        return city_id;
    }

    public final void setCity_id(String city_id) {
        this.city_id = city_id;
    }

    public final String getCity_name() {
        return city_name;
    }

    public final void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public final List<LabelInfo> getLabels() {
        return labels;
    }

    public final void setLabels(List<LabelInfo> labels) {
        this.labels = labels;
    }

    public static final class LabelInfo {
        /**
         * Selection flag, false by default. Because it lives on the LabelInfo object, toggling it
         * is seen by every holder of the same list.
         */
        private boolean isChecked;
        private String label_id;
        private String label_name;

        public final String getLabel_id() {
            return label_id;
        }

        public final void setLabel_id(String label_id) {
            this.label_id = label_id;
        }

        public final String getLabel_name() {
            return label_name;
        }

        public final void setLabel_name(String label_name) {
            this.label_name = label_name;
        }

        public final boolean isChecked() {
            return this.isChecked;
        }

        public final void setChecked(boolean isChecked) {
            this.isChecked = isChecked;
        }
    }
}
