/*
 * Gives every detected opportunity change one immutable shape, so the diff code can emit them and
 * the message builder can render them by type. The factories fix which payload each type carries.
 * Value changes set previous and current, document changes set the name list and optionally one
 * document id, and amendment or Q&A changes set nothing. documentNames is never null after
 * construction, so renderers can call size() and iterate without checks.
 */
package com.calvitra.notification.opportunityupdated;

import java.util.List;

/**
 * One detected difference between a tracked opportunity and a new source version of it.
 * <p>
 * A uniform carrier for all source changes: the new value rides as text ({@code current}), and
 * changes that have a comparable baseline also carry the previous value ({@code previous}).
 * Documents as a group ride as {@link #documentNames} (a single name for a one-document change).
 */
public record OpportunityChange(
        OpportunityChangeType opportunityChangeType,
        String previous,
        String current,
        List<String> documentNames,
        Integer singleDocumentId) {

    public OpportunityChange {
        // Normalises a null list to empty and takes an immutable copy of anything else. Callers
        // can't alter a change after building it, and document renderers never see null.
        documentNames = documentNames == null ? List.of() : List.copyOf(documentNames);
    }

    public static OpportunityChange deadline(final String previous, final String current) {
        // Stores both strings as given; the caller formats them, as OpportunitySourceDiff does for
        // deadlines.
        return new OpportunityChange(OpportunityChangeType.DEADLINE, previous, current, null, null);
    }

    public static OpportunityChange status(final String previous, final String current) {
        return new OpportunityChange(OpportunityChangeType.STATUS, previous, current, null, null);
    }

    public static OpportunityChange noticeType(final String previous, final String current) {
        return new OpportunityChange(OpportunityChangeType.NOTICE_TYPE, previous, current, null, null);
    }

    public static OpportunityChange title(final String previous, final String current) {
        return new OpportunityChange(OpportunityChangeType.TITLE, previous, current, null, null);
    }

    /** {@code singleDocumentId} identifies the added document when there is exactly one; otherwise null. */
    public static OpportunityChange documentsAdded(final List<String> names, final Integer singleDocumentId) {
        // The id is stored as passed and is not checked against names. OpportunityUpdatedNotifier
        // reads it only when names has exactly one entry.
        return new OpportunityChange(OpportunityChangeType.DOCUMENTS_ADDED, null, null, names, singleDocumentId);
    }

    public static OpportunityChange documentsAmended(final List<String> names) {
        return new OpportunityChange(OpportunityChangeType.DOCUMENTS_AMENDED, null, null, names, null);
    }

    /** Carries no payload. */
    public static OpportunityChange amended() {
        return new OpportunityChange(OpportunityChangeType.AMENDED, null, null, null, null);
    }

    public static OpportunityChange qaPosted() {
        // Like amended, carries no previous, current or document payload.
        return new OpportunityChange(OpportunityChangeType.QA_POSTED, null, null, null, null);
    }
}
