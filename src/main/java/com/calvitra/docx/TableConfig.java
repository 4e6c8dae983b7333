package com.calvitra.docx;

import java.util.ArrayList;
import java.util.List;

/**
 * How a Word report's tables look: the column titles (title text and fill colours), how many rows a
 * table holds before a new one starts, whether the title row repeats on each page, and whether a
 * row may break across pages.
 */
public class TableConfig {

    private List<String> titles = new ArrayList<>();
    private int splitAt = Integer.MAX_VALUE;
    private boolean canRepeat;
    private boolean canSplit;
    private String titleColor = "FFFFFF";
    private String titleBackgroundColor = "1F3864";

    public List<String> getTitles() {
        return titles;
    }

    public int splitAt() {
        return splitAt;
    }

    public boolean canRepeat() {
        return canRepeat;
    }

    public boolean canSplit() {
        return canSplit;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public String getTitleBackgroundColor() {
        return titleBackgroundColor;
    }

    /** Builds a TableConfig inside a Config builder; and() returns to it. */
    public static class Builder {
        private final Config.Builder parent;
        private final TableConfig config = new TableConfig();

        Builder(Config.Builder parent) {
            this.parent = parent;
        }

        public Builder titles(List<String> titles) {
            config.titles = new ArrayList<>(titles);
            return this;
        }

        public Builder splitAt(int splitAt) {
            config.splitAt = splitAt;
            return this;
        }

        public Builder canRepeat(boolean canRepeat) {
            config.canRepeat = canRepeat;
            return this;
        }

        public Builder canSplit(boolean canSplit) {
            config.canSplit = canSplit;
            return this;
        }

        public Builder titleColor(String titleColor) {
            config.titleColor = titleColor;
            return this;
        }

        public Builder titleBackgroundColor(String titleBackgroundColor) {
            config.titleBackgroundColor = titleBackgroundColor;
            return this;
        }

        public Config.Builder and() {
            return parent;
        }

        TableConfig build() {
            return config;
        }
    }
}
