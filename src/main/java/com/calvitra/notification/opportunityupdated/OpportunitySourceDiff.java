/*
 * Holds stateless comparison helpers that turn a stored value and a new source value into zero or
 * one OpportunityChange, or for documents up to two. String fields are compared through
 * CommonUtils.normalise, while the values placed in the change are trimmed or replaced with "not
 * set". The static methods share no state beyond the formatter and placeholder constants.
 */
package com.calvitra.notification.opportunityupdated;

import com.calvitra.utils.CommonUtils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Compares a tracked opportunity's stored values against a new source version,
 * returning a suggested change when - and only when - they differ.
 * Deadline differences are shown as wall-clock times in the display zone chosen
 * by the caller, while the underlying instant drives the comparison.
 */
public final class OpportunitySourceDiff {

    /** US Eastern time (EST/EDT), the display zone for US source data. */
    public static final ZoneId US_EASTERN = ZoneId.of("America/New_York");

    /** UK time (GMT/BST), the display zone for UK source data. */
    public static final ZoneId UK = ZoneId.of("Europe/London");

    /**
     * Uses Locale.ENGLISH so month abbreviations and zone names don't vary with the server locale.
     * The "z" pattern prints the zone's short name, which follows daylight saving, such as EST or
     * EDT.
     */
    private static final DateTimeFormatter DEADLINE_FORMAT =
            DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm z", Locale.ENGLISH);

    /**
     * Shown in place of a null instant, a null active flag or a blank string.
     */
    private static final String NOT_SET = "not set";

    private OpportunitySourceDiff() {
    }

    /** A title change - only a differing, non-blank source title is a change. */
    public static Optional<OpportunityChange> title(final String before, final String after) {
        // A blank source title never counts as a change, even when a title was stored before, so
        // removals go unreported. The reported previous value is the raw stored title, while the
        // new value is trimmed.
        if (CommonUtils.isBlank(after) || Objects.equals(CommonUtils.normalise(before), CommonUtils.normalise(after))) {
            return Optional.empty();
        }
        return Optional.of(OpportunityChange.title(before, after.trim()));
    }

    /** A deadline shift - instants compare as instants, not as rendered strings. */
    public static Optional<OpportunityChange> deadline(final Instant before, final Instant after,
                                                       final ZoneId displayZone) {
        // Two nulls are equal and give no change. A null on one side is reported as "not set"
        // against the formatted other side.
        if (Objects.equals(before, after)) {
            return Optional.empty();
        }
        return Optional.of(OpportunityChange.deadline(format(before, displayZone), format(after, displayZone)));
    }

    /** A status change, compared after normalising both values. */
    public static Optional<OpportunityChange> status(final String before, final String after) {
        // Unlike title, a blank side is still compared and is shown as "not set".
        if (Objects.equals(CommonUtils.normalise(before), CommonUtils.normalise(after))) {
            return Optional.empty();
        }
        return Optional.of(OpportunityChange.status(displayOrNotSet(before), displayOrNotSet(after)));
    }

    /** An active flag flip, reported as a status change; an unknown new value is no change. */
    public static Optional<OpportunityChange> active(final Boolean before, final Boolean after) {
        // A null new value is ignored. A null old value is not, so before null and after true
        // gives "not set" to "Active", and true to false gives "Active" to "Inactive".
        if (Objects.equals(before, after) || after == null) {
            return Optional.empty();
        }
        return Optional.of(OpportunityChange.status(activeLabel(before), activeLabel(after)));
    }

    /** A notice type change - only a differing, non-blank source value is a change. */
    public static Optional<OpportunityChange> noticeType(final String before, final String after) {
        // Mirrors title, except that a blank stored value shows as "not set" rather than raw.
        if (CommonUtils.isBlank(after) || Objects.equals(CommonUtils.normalise(before), CommonUtils.normalise(after))) {
            return Optional.empty();
        }
        return Optional.of(OpportunityChange.noticeType(displayOrNotSet(before), after.trim()));
    }

    /**
     * Compares documents by source identifier, ignoring order: an identifier not in the stored set has
     * been added; a known identifier whose revision markers (modified timestamp / download URL) differ
     * has been amended in place. Identifiers known previously but gone from the source are ignored.
     */
    public static List<OpportunityChange> documents(final List<SourceDocument> before,
                                                    final List<SourceDocument> after) {
        // Keyed by source id; if the stored list repeats an id, the later entry wins.
        final Map<String, SourceDocument> known = new LinkedHashMap<>();
        for (final SourceDocument document : before) {
            known.put(document.id(), document);
        }
        final List<String> added = new ArrayList<>();
        final List<String> amended = new ArrayList<>();
        // Names are collected in the new list's order. A repeated new id that isn't stored is
        // listed as added once per occurrence.
        for (final SourceDocument document : after) {
            final SourceDocument previous = known.get(document.id());
            if (previous == null) {
                added.add(document.displayName());
            } else if (!Objects.equals(previous.modified(), document.modified())
                    || !Objects.equals(previous.url(), document.url())) {
                amended.add(document.displayName());
            }
        }
        final List<OpportunityChange> changes = new ArrayList<>();
        if (!added.isEmpty()) {
            // Always passes a null document id, so notifications built from this diff carry none.
            changes.add(OpportunityChange.documentsAdded(added, null));
        }
        if (!amended.isEmpty()) {
            changes.add(OpportunityChange.documentsAmended(amended));
        }
        // Empty when nothing differs. When both kinds occur, the added change comes before the
        // amended one.
        return changes;
    }

    /** Renders an instant as wall-clock time in the given zone, e.g. "07 May 2025, 23:59 EDT"; null-safe. */
    static String format(final Instant instant, final ZoneId zone) {
        return instant == null ? NOT_SET : DEADLINE_FORMAT.format(instant.atZone(zone));
    }

    private static String activeLabel(final Boolean active) {
        if (active == null) {
            return NOT_SET;
        }
        return active ? "Active" : "Inactive";
    }

    private static String displayOrNotSet(final String value) {
        return CommonUtils.isBlank(value) ? NOT_SET : value.trim();
    }

}
