/*
 * The actions an activity-log row records, each with the display label the activity feed shows.
 * Rows store the constant's name() in activity_log.action.
 */
package com.calvitra.activitylog.enums;

import lombok.Getter;

@Getter
public enum ActionType {
    CREATE("Create"),
    UPDATE("Update"),
    DELETE("Delete"),
    GENERATE("Generate"),
    ANALYSE("Analyse"),
    ASSIGN("Assign"),
    UNASSIGN("Unassign"),
    ARCHIVE("Archive"),
    UNARCHIVE("Unarchive"),
    ACTIVATE("Activate"),
    DEACTIVATE("Deactivate"),
    LOGIN("Login"),
    TRACK("Track"),
    EXPORT("Export"),
    COMPLETE("Complete"),
    COMMENT("Comment");

    private final String label;

    ActionType(final String label) {
        this.label = label;
    }
}
