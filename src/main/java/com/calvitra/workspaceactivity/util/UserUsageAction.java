/*
 * Which kind of document activity the per-user usage statistics count. from reads the request
 * parameter case-insensitively by constant name; null, blank or unknown gives ALL.
 */
package com.calvitra.workspaceactivity.util;

public enum UserUsageAction {
    ALL,
    UPLOAD,
    ANALYSIS,
    DOWNLOAD;

    public static UserUsageAction from(String value) {
        if (value != null) {
            for (UserUsageAction action : values()) {
                if (action.name().equalsIgnoreCase(value.trim())) {
                    return action;
                }
            }
        }
        return ALL;
    }
}
