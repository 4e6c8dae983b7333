/*
 * Builds the change-log metadata for an activity and trims its change entries so the serialized
 * result stays within what is left of a 5000-character limit after the description. of measures
 * the fixed record overhead, then passes the remaining budget, the entries, a length function and
 * shrinkToFit to ActivityMetadataBudget.fit, which decides what to keep. shrinkToFit shortens the
 * single text field that shrinkableContent picks for each entry type and rebuilds the entry with
 * withContent.
 */
package com.calvitra.activitylog.util;

import com.calvitra.activitylog.dto.ActivityChangeMetadata;

import java.util.List;

public class ActivityChangeMetadataUtils {

    private static final String TRUNCATION_MARKER = "\u2026";
    private static final int MIN_SHRUNK_CONTENT_LENGTH = 20;

    private ActivityChangeMetadataUtils() {
    }

    // Keeps as many changes as fit in the space of 5000 characters left after the
    // description, net of the fixed metadata overhead. totalChanges counts every
    // submitted change, including the ones cut or shrunk to fit; truncated
    // reports whether that happened.
    public static ActivityChangeMetadata of(String description, String name, List<ActivityChangeMetadata.ChangeEntry> changes) {
        // Captured before fitting, so the stored count still reflects every submitted change.
        int totalChanges = changes.size();

        // Clamped at zero: a 5200-character description gives a budget of 0, and a null
        // description counts as 0 characters.
        int byteBudget = Math.max(0, 5000 - safeLength(description));
        // Measured on a record with the same name and count but no entries. It serializes
        // truncated as false, which is one character longer than true, so this overhead never
        // understates the final record's fixed part.
        int fixedOverheadBytes = ActivityMetadataBudget.serializedLength(
                new ActivityChangeMetadata(name, 1, totalChanges, false, List.of()));

        ActivityMetadataBudget.Fitted<ActivityChangeMetadata.ChangeEntry> fitted = ActivityMetadataBudget.fit(
                byteBudget - fixedOverheadBytes,
                changes,
                ActivityMetadataBudget::serializedLength,
                ActivityChangeMetadataUtils::shrinkToFit);

        return new ActivityChangeMetadata(name, 1, totalChanges, fitted.truncated(), fitted.kept());
    }

    /**
     * A null result tells fit that this entry has no shortened form within itemBudget.
     */
    private static ActivityChangeMetadata.ChangeEntry shrinkToFit(ActivityChangeMetadata.ChangeEntry entry, int itemBudget) {
        if (itemBudget <= 0) {
            return null;
        }

        String content = shrinkableContent(entry);
        if (content == null) {
            // Nothing to shrink (e.g. a criticality entry): either it fits or it is cut.
            return null;
        }

        // Serializing the entry with empty content isolates the cost of everything except the text
        // being shortened.
        int contentOverheadBytes = ActivityMetadataBudget.serializedLength(withContent(entry, ""));
        int contentBudget = itemBudget - contentOverheadBytes;
        // Shortened text under 20 characters plus the marker is not kept. For example, itemBudget
        // 100 with an 85-character overhead leaves 15, which is below 21, so the result is null.
        if (contentBudget < MIN_SHRUNK_CONTENT_LENGTH + TRUNCATION_MARKER.length()) {
            return null;
        }

        // For example, a 500-character note with contentBudget 60 keeps 59 characters plus the
        // one-character marker.
        int keepChars = Math.min(content.length(), contentBudget - TRUNCATION_MARKER.length());
        ActivityChangeMetadata.ChangeEntry candidate = withContent(entry, content.substring(0, keepChars) + TRUNCATION_MARKER);
        // The candidate is measured again because its serialized length need not grow one-for-one
        // with the kept characters; a result over budget becomes null.
        return ActivityMetadataBudget.serializedLength(candidate) <= itemBudget ? candidate : null;
    }

    private static String shrinkableContent(ActivityChangeMetadata.ChangeEntry entry) {
        // No default branch, so adding a new change type fails compilation until it is placed here
        // and in withContent.
        return switch (entry.type()) {
            case CELL_VALUE -> entry.to();
            case NOTE_ADDED -> entry.text();
            case NOTE_REMOVED -> entry.from();
            case NOTE_CHANGED -> entry.to();
            case CRITICALITY, COLUMN_ADDED, COLUMN_RENAMED, COLUMN_DUPLICATED,
                 COLUMN_REMOVED, GROUP_RENAMED, GROUP_DUPLICATED, GROUP_REMOVED,
                 GROUP_ADDED, GROUP_UNGROUPED -> null;
        };
    }

    private static ActivityChangeMetadata.ChangeEntry withContent(ActivityChangeMetadata.ChangeEntry entry, String content) {
        return switch (entry.type()) {
            // Each case writes the new content into the same field shrinkableContent read for that
            // type; the two switches must stay aligned.
            case CELL_VALUE -> new ActivityChangeMetadata.ChangeEntry(entry.type(), entry.paragraph(), entry.sheet(), entry.from(), content, entry.text());
            case NOTE_ADDED -> new ActivityChangeMetadata.ChangeEntry(entry.type(), entry.paragraph(), entry.sheet(), entry.from(), entry.to(), content);
            case NOTE_REMOVED -> new ActivityChangeMetadata.ChangeEntry(entry.type(), entry.paragraph(), entry.sheet(), content, entry.to(), entry.text());
            case NOTE_CHANGED -> new ActivityChangeMetadata.ChangeEntry(entry.type(), entry.paragraph(), entry.sheet(), entry.from(), content, entry.text());
            case CRITICALITY, COLUMN_ADDED, COLUMN_RENAMED, COLUMN_DUPLICATED,
                 COLUMN_REMOVED, GROUP_RENAMED, GROUP_DUPLICATED, GROUP_REMOVED,
                 GROUP_ADDED, GROUP_UNGROUPED -> entry;
        };
    }

    private static int safeLength(String value) {
        return value == null ? 0 : value.length();
    }

}
