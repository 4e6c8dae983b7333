/*
 * One activity row: a sub-area code, an action code and how many times that pair occurred.
 */
package com.calvitra.activitylog.catalog;

public record UsageCount(String subArea, String action, int count) {
}
