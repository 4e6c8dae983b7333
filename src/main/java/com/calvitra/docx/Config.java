package com.calvitra.docx;

/** How a Word report is built: its tables, its header, and the download name pattern (one %s: the document name). */
public class Config {

    private final TableConfig tableConfig;
    private final boolean header;
    private final String downloadFileNamePattern;

    private Config(TableConfig tableConfig, boolean header, String downloadFileNamePattern) {
        this.tableConfig = tableConfig;
        this.header = header;
        this.downloadFileNamePattern = downloadFileNamePattern;
    }

    public static Builder builder() {
        return new Builder();
    }

    public TableConfig getTableConfig() {
        return tableConfig;
    }

    public boolean hasHeader() {
        return header;
    }

    public String getDownloadFileNamePattern() {
        return downloadFileNamePattern;
    }

    public static class Builder {
        private final TableConfig.Builder table = new TableConfig.Builder(this);
        private boolean header;
        private String downloadFileNamePattern = "%s.docx";

        public TableConfig.Builder table() {
            return table;
        }

        /** The report opens with a header; and() returns to this builder. */
        public HeaderBuilder header() {
            header = true;
            return new HeaderBuilder(this);
        }

        public Builder downloadFileNamePattern(String downloadFileNamePattern) {
            this.downloadFileNamePattern = downloadFileNamePattern;
            return this;
        }

        public Config build() {
            return new Config(table.build(), header, downloadFileNamePattern);
        }
    }

    /** The header part of a Config builder. */
    public static class HeaderBuilder {
        private final Builder parent;

        HeaderBuilder(Builder parent) {
            this.parent = parent;
        }

        public Builder and() {
            return parent;
        }
    }
}
