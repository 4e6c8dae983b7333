/*
 * The columns the activity log page can be sorted by. from reads the request parameter: blank or
 * null means DATE_TIME; otherwise the constant name or its camel-case form ("dateTime"), in any
 * case. An unknown column is rejected.
 */
package com.calvitra.activitylog.enums;

import com.calvitra.activitylog.exception.InvalidActivitySummaryRequestException;

public enum ActivityLogSort {
    USER,
    AREA,
    LOCATION,
    ITEM,
    TYPE,
    DATE_TIME;

    public static ActivityLogSort from(String value) {
        if (value == null || value.isBlank()) {
            return DATE_TIME;
        }
        String key = value.trim().replace("_", "");
        for (ActivityLogSort sort : values()) {
            if (sort.name().replace("_", "").equalsIgnoreCase(key)) {
                return sort;
            }
        }
        throw new InvalidActivitySummaryRequestException("Unsupported sort: " + value);
    }
}
