/*
 * The groups the notification feed can be filtered by; each NotificationType belongs to one.
 */
package com.calvitra.notification.inapp;

import java.util.Arrays;
import java.util.List;

public enum NotificationCategory {
    MENTIONS,
    ASSIGNMENTS,
    DEADLINES,
    UPDATES;

    /** The type names of this category, as stored in notification.type. */
    public List<String> typeNames() {
        return Arrays.stream(NotificationType.values())
                .filter(type -> type.getCategory() == this)
                .map(Enum::name)
                .toList();
    }
}
