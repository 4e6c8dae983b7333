/*
 * Gates and hands off the tracked-opportunity update notification. Both public entry points end in
 * the four-argument notifyChanges. An empty change list returns at once. Inside a try, it checks
 * the workspace setting and then the tracked, not-archived state of the opportunity. When both
 * pass, it passes ConnectedEntityNotifier a notification whose message is built lazily from a
 * frozen copy of the changes. The target ref and document id are derived here, and the version
 * link is resolved from an import run only by notifyAmendmentDocuments.
 */
package com.calvitra.notification.opportunityupdated;

import com.calvitra.entityassignment.EntityType;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.OpportunityVersionRepository;
import com.calvitra.notification.fanout.ConnectedEntityNotification;
import com.calvitra.notification.fanout.ConnectedEntityNotifier;
import com.calvitra.notification.inapp.NotificationType;
import com.calvitra.notification.settings.repository.NotificationSettingsRepository;
import com.calvitra.targetref.TargetRef;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Raises the tracked-opportunity update notification for detected source changes. The
 * caller detects the {@code changes}; this class gates and builds the message, and
 * {@code ConnectedEntityNotifier} raises it after commit.
 * <p>
 * Every failure here is caught and logged, never propagated to the caller.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class OpportunityUpdatedNotifier {

    /**
     * Passed to the fan-out as the entity label fallback.
     */
    static final String ENTITY_LABEL_FALLBACK = "Opportunity";

    /** The opportunity_version detail a notification may carry so its link lands on that version. */
    private static final String VERSION_DETAIL = "version";

    private final ConnectedEntityNotifier connectedEntityNotifier;
    private final NotificationSettingsRepository notificationSettingsRepository;
    private final OpportunityRepository opportunityRepository;
    private final OpportunityVersionRepository opportunityVersionRepository;

    /** Raises the update notification for the given changes, without a version link. */
    public void notifyChanges(final int workspaceId, final int opportunityId, final List<OpportunityChange> changes) {
        // A null versionId makes targetRef produce the plain opportunity ref.
        notifyChanges(workspaceId, opportunityId, changes, null);
    }

    /**
     * Raises the notification for amendment documents, linking it to the version created by the
     * given import run when one is found, and to the opportunity alone otherwise.
     */
    public void notifyAmendmentDocuments(final int workspaceId, final int opportunityId, final UUID importRunId,
                                         final List<OpportunityChange> changes) {
        // An empty lookup becomes null, so the notification falls back to linking the opportunity
        // alone.
        final Long versionId = opportunityVersionRepository.findIdByImportRunId(opportunityId, importRunId).orElse(null);
        notifyChanges(workspaceId, opportunityId, changes, versionId);
    }

    /**
     * Raises the update notification, optionally deep-linking it to an opportunity_version detail section.
     * A null or empty {@code changes} list is a no-op; nothing is raised unless the workspace has the
     * notification enabled and the opportunity is tracked and not archived.
     */
    public void notifyChanges(final int workspaceId, final int opportunityId, final List<OpportunityChange> changes,
                              final Long versionId) {
        // Checked before any repository call, so empty input never touches settings or tracking.
        if (changes == null || changes.isEmpty()) {
            return;
        }
        try {
            // The workspace setting is checked before the opportunity lookup, so a disabled
            // workspace skips that query.
            if (!notificationSettingsRepository.isTrackedOpportunityUpdateEnabled(workspaceId)) {
                return;
            }
            if (!opportunityRepository.isTrackedAndNotArchived(opportunityId)) {
                return;
            }
            // The message supplier runs later, so it captures an immutable copy, and later changes
            // to the caller's list can't alter it. List.copyOf throws on null elements, and that
            // exception lands in the catch below.
            final List<OpportunityChange> frozen = List.copyOf(changes);
            // Notification type, entity and licensing are fixed. Actor is always null because
            // these changes come from the source rather than a user.
            connectedEntityNotifier.raiseAfterCommit(ConnectedEntityNotification.builder()
                    .workspaceId(workspaceId)
                    .entityType(EntityType.OPPORTUNITY)
                    .entityId(opportunityId)
                    .type(NotificationType.OPPORTUNITY_UPDATED)
                    .actorUserId(null)
                    .documentId(singleDocumentId(frozen))
                    .message(() -> OpportunityUpdatedMessage.build(frozen))
                    .entityLabelFallback(ENTITY_LABEL_FALLBACK)
                    .targetRef(targetRef(opportunityId, versionId))
                    // Delivered to licensed members only.
                    .licensedOnly(true)
                    .build());
        } catch (Exception e) {
            // SLF4J treats the trailing exception as the throwable, so the stack trace is logged
            // while the two ids fill the placeholders.
            log.warn("Failed to raise opportunity updated notification for workspaceId={}, opportunityId={}",
                    workspaceId, opportunityId, e);
        }
    }

    /** The opportunity ref deep-linked to a version detail when a version id is supplied. */
    private static String targetRef(final int opportunityId, final Long versionId) {
        // For example, versionId 42 yields the opportunity ref extended with the "version" detail
        // and the value "42".
        final String opportunityRef = TargetRef.forEntity(EntityType.OPPORTUNITY, opportunityId);
        return versionId == null
                ? opportunityRef
                : TargetRef.forDetail(opportunityRef, VERSION_DETAIL, String.valueOf(versionId));
    }

    /** The document id for a lone one-document addition; null for every other change. */
    private static Integer singleDocumentId(final List<OpportunityChange> changes) {
        // With two or more changes the notification carries no document id.
        if (changes.size() != 1) {
            return null;
        }
        final OpportunityChange only = changes.get(0);
        // Returns the stored singleSocumentId, which can itself be null;
        // OpportunitySourceDiff.documents always passes null.
        return only.opportunityChangeType() == OpportunityChangeType.DOCUMENTS_ADDED && only.documentNames().size() == 1
                ? only.singleDocumentId()
                : null;
    }

}
