/*
 * Periods the user usage statistics can be limited to, each with its length in days (none for all
 * time). from reads the request parameter case-insensitively, by constant name or camel case
 * ("last30Days"); anything else gives ALL_TIME.
 */
package com.calvitra.usagedashboard.workspace;

public enum DateFilter {
    LAST_7_DAYS(7),
    LAST_30_DAYS(30),
    LAST_90_DAYS(90),
    LAST_YEAR(365),
    ALL_TIME(null);

    private final Integer days;

    DateFilter(Integer days) {
        this.days = days;
    }

    public Integer getDays() {
        return days;
    }

    public static DateFilter from(String value) {
        if (value != null) {
            String key = value.trim().replace("_", "");
            for (DateFilter filter : values()) {
                if (filter.name().replace("_", "").equalsIgnoreCase(key)) {
                    return filter;
                }
            }
        }
        return ALL_TIME;
    }
}
