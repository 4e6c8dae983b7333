/*
 * Pairs a sub-area with an optional action and tests whether an activity's raw sub-area and action
 * code strings fall under that pair.
 */
package com.calvitra.activitylog.catalog;

import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.SubArea;

public record SubAreaAction(SubArea subArea, ActionType action) {
    public static SubAreaAction anyAction(SubArea subArea) {
        return new SubAreaAction(subArea, null);
    }

    public boolean matches(String subAreaCode, String actionCode) {
        if (!subArea.name().equals(subAreaCode)) {
            return false;
        }
        // A null action, as built by anyAction, accepts every action code, including null.
        return action == null || action.name().equals(actionCode);
    }
}
