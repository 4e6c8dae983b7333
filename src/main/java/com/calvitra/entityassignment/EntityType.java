/*
 * The record kinds that users can be assigned to and notified about. Stored and compared by
 * constant name.
 */
package com.calvitra.entityassignment;

import java.util.Locale;

public enum EntityType {
    OPPORTUNITY,
    PROPOSAL,
    CONTRACT,
    MISC_ANALYSIS;

    /**
     * The constant whose name matches the value, ignoring case; any other value is rejected.
     */
    public static EntityType fromString(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Entity type must not be null");
        }
        return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
