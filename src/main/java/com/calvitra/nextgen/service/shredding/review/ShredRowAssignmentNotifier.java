/*
 * Turns the per-row person changes from one apply into in-app notifications that are raised only
 * after the current transaction commits. notifyAfterCommit first folds the deltas into distinct
 * row counts per person, one map for added people and one for removed people, and does nothing
 * more when both are empty. The deferred callback resolves the actor, entity label and target ref
 * once, then raises one notification per person per side, assigned people first. Each recipient
 * name is looked up as a workspace user id. Lookup or creation failures are logged and skipped, so
 * one bad recipient does not stop the others.
 */
package com.calvitra.nextgen.service.shredding.review;

import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.entityassignment.EntityType;
import com.calvitra.nextgen.domain.shredding.ShredItemKey;
import com.calvitra.notification.fanout.AfterCommit;
import com.calvitra.notification.fanout.EntityLabels;
import com.calvitra.notification.fanout.NotificationLabelResolver;
import com.calvitra.notification.inapp.NotificationType;
import com.calvitra.notification.inapp.dto.NotificationCreateRequest;
import com.calvitra.notification.inapp.dto.NotificationMessage;
import com.calvitra.notification.inapp.service.InAppNotificationService;
import com.calvitra.notification.reportcreated.ReportKind;
import com.calvitra.targetref.TargetRef;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Raises in-app notifications for people added to or removed from shred rows by one apply.
 *
 * <p>Each person gets one notification per apply for each side, carrying the number of rows
 * involved. The actor and names that resolve to no workspace user are skipped.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class ShredRowAssignmentNotifier {

    /**
     * Verbs placed at the front of the message, followed by the shred label and the row-count
     * suffix.
     */
    private static final String ASSIGNED_VERB = "assigned you to ";
    private static final String REMOVED_VERB = "removed you from ";
    // Subject used when the shred has no name.
    private static final String FALLBACK_SHRED_LABEL = "a shred";

    private final InAppNotificationService inAppNotificationService;
    private final NotificationLabelResolver notificationLabelResolver;
    private final WorkspaceUsersRepository workspaceUsersRepository;

    /** The shred the deltas belong to. */
    public record ShredRef(int workspaceId, EntityType entityType, int entityId, int reportId,
                           String shredName) {}

    /**
     * Schedules the assignment and unassignment notifications for the given deltas to be raised once
     * the current transaction commits. The actor is never notified.
     */
    public void notifyAfterCommit(ShredRef shred, String actorUsername,
                                  List<ShredCellChangeApplier.PersonDelta> deltas) {
        // One entry per person per side: the number of rows they were added to or removed from.
        Map<String, Integer> assignedRows = rowCountsByPerson(deltas, true, actorUsername);
        // Counting happens now, inside the transaction; user lookups and labels wait for the
        // commit callback.
        Map<String, Integer> removedRows = rowCountsByPerson(deltas, false, actorUsername);
        // Nothing to send, so no commit callback is registered.
        if (assignedRows.isEmpty() && removedRows.isEmpty()) return;
        AfterCommit.run(() -> raise(shred, actorUsername, assignedRows, removedRows));
    }

    /** For each person added to (or removed from, per {@code added}) at least one row, the number of
     *  distinct rows. Names are matched case-insensitively, keeping the first spelling seen; the actor
     *  is skipped. */
    private static Map<String, Integer> rowCountsByPerson(List<ShredCellChangeApplier.PersonDelta> deltas,
                                                          boolean added, String actorUsername) {
        // Insertion-ordered, so notifications are raised in the order people first appear in the
        // deltas.
        Map<String, Set<ShredItemKey>> rowsByPerson = new LinkedHashMap<>();
        Map<String, String> spellingByKey = new LinkedHashMap<>();
        // A null actor becomes the empty key, which also skips any empty-string name.
        String actorKey = actorUsername == null ? "" : actorUsername.toLowerCase(Locale.ROOT);
        for (ShredCellChangeApplier.PersonDelta delta : deltas) {
            for (String name : (added ? delta.added() : delta.removed())) {
                // Names must be non-null, because toLowerCase is called on every one of them.
                String key = name.toLowerCase(Locale.ROOT);
                if (key.equals(actorKey)) continue;
                spellingByKey.putIfAbsent(key, name);
                // Keyed by the first spelling seen, so e.g. "Ann" on row A, then "ANN" on rows B
                // and A, gives {"Ann": {A, B}} and a count of 2; rows are distinct by ShredItemKey
                // equality.
                rowsByPerson.computeIfAbsent(spellingByKey.get(key), person -> new HashSet<>())
                        .add(delta.key());
            }
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Every count is at least 1, because a person is only added together with a row.
        rowsByPerson.forEach((person, rows) -> counts.put(person, rows.size()));
        return counts;
    }

    private void raise(ShredRef shred, String actorUsername,
                       Map<String, Integer> assignedRows, Map<String, Integer> removedRows) {
        // An actor who does not resolve leaves actorUserId null, which marks the notification as a
        // system event.
        Integer actorUserId = resolveUserId(shred.workspaceId(), actorUsername).orElse(null);
        String actorLabel = notificationLabelResolver.resolveActorLabel(actorUserId);
        // Falls back to the entity type in title case followed by its id.
        String entityLabel = notificationLabelResolver.resolveEntityLabel(shred.workspaceId(),
                shred.entityType(), shred.entityId(),
                EntityLabels.toTitleCase(shred.entityType().name()) + " " + shred.entityId());
        // Points at the shred report's detail under its entity.
        String targetRef =
                TargetRef.forDetail(
                        TargetRef.forEntity(shred.entityType(), shred.entityId()),
                        ReportKind.SHRED.getTargetToken(), shred.reportId());
        // Assigned notifications are raised before removed ones, sharing the same actor, entity
        // and target labels.
        assignedRows.forEach((userName, rows) -> raiseOne(shred, actorUserId, actorLabel, entityLabel,
                targetRef, userName, NotificationType.SHRED_ROW_ASSIGNMENT, ASSIGNED_VERB, rows));
        removedRows.forEach((userName, rows) -> raiseOne(shred, actorUserId, actorLabel, entityLabel,
                targetRef, userName, NotificationType.SHRED_ROW_UNASSIGNMENT, REMOVED_VERB, rows));
    }

    private void raiseOne(ShredRef shred, Integer actorUserId, String actorLabel, String entityLabel,
                          String targetRef, String userName, NotificationType type, String verb,
                          int rows) {
        try {
            // Null or blank names resolve to empty without a repository call.
            Optional<Integer> recipientUserId = resolveUserId(shred.workspaceId(), userName);
            if (recipientUserId.isEmpty()) {
                // No workspace user by that name: nobody to notify.
                log.debug("No workspace user {} in workspace {} to notify about shred report {}",
                        userName, shred.workspaceId(), shred.reportId());
                return;
            }
            // A null or blank shred name is replaced by the fallback label.
            String shredLabel = shred.shredName() != null && !shred.shredName().isBlank()
                    ? shred.shredName() : FALLBACK_SHRED_LABEL;
            NotificationMessage message = NotificationMessage.aboutDetail(
                    verb, shredLabel, rowCountSuffix(rows));
            // No document is attached; the notification points at the shred report through
            // targetRef.
            inAppNotificationService.create(NotificationCreateRequest.builder()
                    .workspaceId(shred.workspaceId())
                    .recipientUserId(recipientUserId.get())
                    .type(type)
                    .entityType(shred.entityType().name())
                    .entityId(shred.entityId())
                    .documentId(null)
                    .actorUserId(actorUserId)
                    .systemEvent(actorUserId == null)
                    .messageSegments(message, actorLabel, entityLabel)
                    .targetRef(targetRef)
                    .build());
        } catch (Exception e) {
            // Best-effort: the edit has already committed, so log and carry on.
            log.warn("Failed to raise {} for user {} on shred report {} in workspace {}",
                    type, userName, shred.reportId(), shred.workspaceId(), e);
        }
    }

    private Optional<Integer> resolveUserId(int workspaceId, String userName) {
        // Blank names are never looked up, so they can never match a user.
        if (userName == null || userName.isBlank()) return Optional.empty();
        try {
            return workspaceUsersRepository.findWorkspaceUserId(workspaceId, userName);
        } catch (Exception e) {
            // Lookup failures are treated the same as an unknown user, so the caller skips that
            // recipient.
            log.warn("Failed to resolve workspace user {} in workspace {}", userName, workspaceId, e);
            return Optional.empty();
        }
    }

    /**
     * Trailing row count for the message: empty for a single row, parenthesised otherwise.
     */
    private static String rowCountSuffix(int rows) {
        // E.g. 1 gives "" and 3 gives " (3 rows)"; 0 cannot occur, because every count comes from
        // a non-empty set.
        return rows == 1 ? "" : " (" + rows + " rows)";
    }
}
