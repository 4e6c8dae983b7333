/*
 * Looks up a value needed only to describe an activity (a report's name before it is deleted, a
 * filter before it is removed). A failing lookup is logged and gives null, so the work the
 * activity describes goes ahead.
 */
package com.calvitra.activitylog.util;

import java.util.concurrent.Callable;

import org.slf4j.Logger;

public final class ActivityLogLookupUtils {

    private ActivityLogLookupUtils() {
    }

    public static <T> T fetchQuietly(Callable<T> lookup, Logger log, String what) {
        try {
            return lookup.call();
        } catch (Exception e) {
            log.warn("Could not look up {} for the activity log: {}", what, e.getMessage());
            return null;
        }
    }
}
