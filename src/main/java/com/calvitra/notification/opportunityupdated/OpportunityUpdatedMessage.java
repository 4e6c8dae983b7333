/*
 * Builds the display text for a list of changes. The changes are first ordered by their type's
 * declaration order. One change gets a type-specific line through single, with documents
 * delegating to documents for singular or plural wording. Several changes become a count, such as
 * "3 updates", with each change's detail fragment joined by "; " in the suffix.
 */
package com.calvitra.notification.opportunityupdated;

import com.calvitra.notification.inapp.dto.NotificationMessage;
import com.calvitra.utils.CommonUtils;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Renders the notification for a batch of {@link OpportunityChange}s into one
 * {@link NotificationMessage} - a change-specific line for a single change, a short grouped
 * summary for several. Change-specific wording is chosen per {@link OpportunityChangeType}.
 */
final class OpportunityUpdatedMessage {

    private OpportunityUpdatedMessage() {
    }

    static NotificationMessage build(final List<OpportunityChange> changes) {
        // A stream sort over an ordered list is stable, so changes of the same type keep their
        // input order.
        final List<OpportunityChange> ordered = changes.stream()
                .sorted(Comparator.comparing(OpportunityChange::opportunityChangeType))
                .toList();
        // An empty list is not special-cased here and would render "0 updates" with an empty
        // listing; OpportunityUpdatedNotifier drops empty lists first.
        if (ordered.size() == 1) {
            return single(ordered.get(0));
        }
        // The per-change listing rides in the suffix.
        final String details = ordered.stream().map(OpportunityUpdatedMessage::detail).collect(Collectors.joining("; "));
        // For example, a STATUS and a DEADLINE change sort to DEADLINE first. That gives the
        // detail "2 updates" and the suffix " at source: response deadline changed to X (was Y);
        // status changed to A (was B)".
        return NotificationMessage.aboutDetail("",
                ordered.size() + " updates", " at source: " + details);
    }

    /** Wording for a single change, phrased by its {@link OpportunityChangeType}. */
    private static NotificationMessage single(final OpportunityChange change) {
        // This switch expression covers every enum constant, so adding an OpportunityChangeType
        // won't compile until it gets a case here and in detail.
        return switch (change.opportunityChangeType()) {
            case DOCUMENTS_ADDED -> documents(change, "added");
            case DOCUMENTS_AMENDED -> documents(change, "amended");
            case DEADLINE -> NotificationMessage.aboutDetail("response deadline changed to ",
                    change.current(), " at source (was " + change.previous() + ")");
            case STATUS -> NotificationMessage.aboutDetail("status changed to ",
                    change.current(), " at source (was " + change.previous() + ")");
            case NOTICE_TYPE -> NotificationMessage.aboutDetail("notice type changed to ",
                    change.current(), " at source (was " + change.previous() + ")");
            case TITLE -> NotificationMessage.aboutDetail("title changed at source to ",
                    change.current(), CommonUtils.wasSuffix(change.previous()));
            // These types carry no payload, so the message is phrased about the entity itself
            // rather than a detail value.
            case AMENDED -> NotificationMessage.aboutEntity("", " was amended at source");
            case QA_POSTED -> NotificationMessage.aboutEntity("Q&A was posted at source for ", "");
        };
    }

    private static NotificationMessage documents(final OpportunityChange change, final String verb) {
        final List<String> names = change.documentNames();
        // documentNames is never null, but an empty list falls through to the plural branch as "0
        // documents".
        if (names.size() == 1) {
            return NotificationMessage.aboutDetail("", names.get(0), " was " + verb + " at source");
        }
        return NotificationMessage.aboutDetail("",
                names.size() + " documents", " were " + verb + " at source: " + CommonUtils.nameList(names));
    }

    /** One change rendered as a fragment for the grouped summary. */
    private static String detail(final OpportunityChange change) {
        return switch (change.opportunityChangeType()) {
            case DOCUMENTS_ADDED -> CommonUtils.nameList(change.documentNames()) + " added";
            case DOCUMENTS_AMENDED -> CommonUtils.nameList(change.documentNames()) + " amended";
            case DEADLINE -> "response deadline changed to " + change.current() + " (was " + change.previous() + ")";
            case STATUS -> "status changed to " + change.current() + " (was " + change.previous() + ")";
            case NOTICE_TYPE -> "notice type changed to " + change.current() + " (was " + change.previous() + ")";
            // Unlike the single-change line, the grouped fragment omits the previous title.
            case TITLE -> "title changed to \"" + change.current() + "\"";
            case AMENDED -> "request amended";
            case QA_POSTED -> "Q&A posted";
        };
    }

}
