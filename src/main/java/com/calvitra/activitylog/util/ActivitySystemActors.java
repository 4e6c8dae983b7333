/*
 * Fixed usernames for activity rows written without a human actor, with the labels the activity
 * log shows for them.
 */
package com.calvitra.activitylog.util;

import java.util.Map;

/**
 * Stable {@code username} values for activity rows with no human actor.
 */
public final class ActivitySystemActors {

    public static final String SYSTEM_UPGRADE = "system:upgrade";

    private static final Map<String, String> LABELS = Map.of(
        SYSTEM_UPGRADE, "System Upgrade"
    );

    private ActivitySystemActors() { }

    /** System actor usernames with display labels for the activity log UI. */
    public static Map<String, String> labels() {
        return LABELS;
    }

    /** Display label, or null when not a known system actor. */
    public static String label(String actorUserName) {
        // The null check comes first because get on a Map.of map throws NullPointerException for a
        // null key.
        return actorUserName == null ? null : LABELS.get(actorUserName);
    }

}
