/*
 * Columns the workspace activity statistics can be sorted by. from reads the request parameter
 * case-insensitively, by constant name or camel case ("eventTimestamp"); anything else gives
 * EVENT_TIMESTAMP.
 */
package com.calvitra.workspaceactivity;

public enum WorkspaceActivityColumn {
    EVENT_TIMESTAMP,
    DESCRIPTION,
    DOC_SET,
    USER;

    public static WorkspaceActivityColumn from(String value) {
        if (value != null) {
            String key = value.trim().replace("_", "");
            for (WorkspaceActivityColumn column : values()) {
                if (column.name().replace("_", "").equalsIgnoreCase(key)) {
                    return column;
                }
            }
        }
        return EVENT_TIMESTAMP;
    }
}
