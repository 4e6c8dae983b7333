/*
 * Columns the user usage statistics can be sorted by. from reads the request parameter
 * case-insensitively, by constant name or camel case ("filesUploaded"); anything else gives
 * FILES_UPLOADED.
 */
package com.calvitra.usagedashboard.workspace;

public enum Column {
    USER,
    FILES_UPLOADED,
    FILES_ANALYSED,
    FILES_DOWNLOADED,
    LAST_ACTIVE;

    public static Column from(String value) {
        if (value != null) {
            String key = value.trim().replace("_", "");
            for (Column column : values()) {
                if (column.name().replace("_", "").equalsIgnoreCase(key)) {
                    return column;
                }
            }
        }
        return FILES_UPLOADED;
    }
}
