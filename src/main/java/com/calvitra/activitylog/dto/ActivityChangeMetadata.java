/*
 * Carries a versioned list of change entries, each tagged with a ChangeType, along with
 * changeCount and a truncated flag. The record stores these values as given and never checks them
 * against the size of the list.
 */
package com.calvitra.activitylog.dto;

import java.util.List;

/**
 * Schema-versioned change metadata: a list of change entries together with
 * the total change count and whether the list was truncated.
 */
public record ActivityChangeMetadata(
    String name,
    int schemaVersion,
    int changeCount,
    boolean truncated,
    List<ChangeEntry> changes
) {

    /**
     * The record does not compare schemaVersion with this constant, so any code that builds a
     * record must pass the value itself.
     */
    public static final int SCHEMA_VERSION = 1;
    public static final int MAX_TOTAL_LENGTH = 5000;

    /** Kinds of change carried in {@link ActivityChangeMetadata}. */
    public enum ChangeType {
        CRITICALITY,
        NOTE_ADDED,
        NOTE_CHANGED,
        NOTE_REMOVED,
        CELL_VALUE,
        COLUMN_RENAMED,
        COLUMN_DUPLICATED,
        COLUMN_REMOVED,
        COLUMN_ADDED,
        GROUP_RENAMED,
        GROUP_DUPLICATED,
        GROUP_REMOVED,
        GROUP_ADDED,
        GROUP_UNGROUPED
    }

    public record ChangeEntry(
        ChangeType type,
        String paragraph,
        String sheet,
        String from,
        String to,
        String text
    ) {}
}
