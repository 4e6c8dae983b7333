/*
 * Defines one reported usage field as a key, a display label and the sub-area/action pairs whose
 * activity counts towards it. The factories cover a whole sub-area keyed by its name, a single
 * pair, or several pairs under one key.
 */
package com.calvitra.activitylog.catalog;

import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.SubArea;

import java.util.List;

public record UsageField(String key, String label, List<SubAreaAction> matchers) {
    public UsageField {
        // The list is copied into an immutable list, so a null list or a null element throws
        // NullPointerException.
        matchers = List.copyOf(matchers);
    }

    public static UsageField forSubArea(SubArea subArea, String label) {
        return new UsageField(subArea.name(), label, List.of(SubAreaAction.anyAction(subArea)));
    }

    public static UsageField forAction(String key, String label, SubArea subArea, ActionType action) {
        return new UsageField(key, label, List.of(new SubAreaAction(subArea, action)));
    }

    public static UsageField forActions(String key, String label, SubAreaAction... matchers) {
        return new UsageField(key, label, List.of(matchers));
    }

    /**
     * True when any matcher accepts the codes, so a field built with no matchers never matches.
     */
    public boolean matches(String subAreaCode, String actionCode) {
        return matchers.stream().anyMatch(matcher -> matcher.matches(subAreaCode, actionCode));
    }
}
