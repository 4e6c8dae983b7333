/*
 * Columns a folder or document activity report can be sorted by. from reads the request parameter
 * case-insensitively, by constant name or camel case ("eventTimestamp"); anything else, blank or
 * null gives EVENT_TIMESTAMP.
 */
package com.calvitra.activity.dto;

public enum ActivityReportColumn {
    EVENT_TIMESTAMP,
    DESCRIPTION,
    USER;

    public static ActivityReportColumn from(String value) {
        if (value != null) {
            String key = value.trim().replace("_", "");
            for (ActivityReportColumn column : values()) {
                if (column.name().replace("_", "").equalsIgnoreCase(key)) {
                    return column;
                }
            }
        }
        return EVENT_TIMESTAMP;
    }
}
