/*
 * Tells the people assigned to outline sections that those sections were removed together with the
 * document they were written in (detaching a document from the outline). One in-app notification
 * per assignee, raised after the removing transaction commits; the actor is not notified, and a
 * failure for one recipient does not stop the others.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.entityassignment.EntityType;
import com.calvitra.notification.fanout.AfterCommit;
import com.calvitra.notification.fanout.EntityLabels;
import com.calvitra.notification.fanout.NotificationLabelResolver;
import com.calvitra.notification.inapp.NotificationType;
import com.calvitra.notification.inapp.dto.NotificationCreateRequest;
import com.calvitra.notification.inapp.dto.NotificationMessage;
import com.calvitra.notification.inapp.service.InAppNotificationService;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;
import com.calvitra.targetref.TargetRef;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Spring bean whose public entry point only prepares inputs and defers the real work:
 * notifyDocumentDeleted cleans and copies its lists, then raise runs after commit to resolve
 * labels and create one notification per recipient.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class OutlineDocumentChangeNotifier {

    /**
     * Used when exactly one title was removed; raise switches to a plural literal for zero or
     * several titles.
     */
    private static final String REMOVED_VERB = "removed your outline section ";
    /**
     * Cap on how many titles the message names; titlesLabel sums up the rest as a count.
     */
    private static final int MAX_TITLES = 3;

    private final InAppNotificationService inAppNotificationService;
    private final NotificationLabelResolver notificationLabelResolver;
    private final WorkspaceUsersRepository workspaceUsersRepository;

    /**
     * @param actorUsername   who removed the sections
     * @param documentId      the document the sections were linked to
     * @param sectionTitles   titles of the removed sections
     * @param assigneeUserIds workspace user ids assigned to the removed sections
     */
    public void notifyDocumentDeleted(Integer workspaceId, OutlineOwnerType ownerType, Integer ownerId,
                                      String actorUsername, Integer documentId, List<String> sectionTitles,
                                      List<Integer> assigneeUserIds) {
        // With no assignees nothing is sent, so no after-commit task is registered at all.
        if (assigneeUserIds == null || assigneeUserIds.isEmpty()) {
            return;
        }
        // Nulls are dropped and duplicates collapsed in first-seen order, e.g. [7, null, 7, 9]
        // becomes [7, 9], so nobody gets two notifications; the copies keep the deferred task
        // apart from later changes to the caller's lists.
        List<Integer> recipients = List.copyOf(new LinkedHashSet<>(assigneeUserIds.stream()
                .filter(Objects::nonNull).toList()));
        List<String> titles = sectionTitles == null ? List.of() : List.copyOf(sectionTitles);
        // The owner type is mapped now, but every lookup and write waits until the transaction
        // commits, so a rolled-back removal notifies nobody.
        AfterCommit.run(() -> raise(workspaceId, entityTypeOf(ownerType), ownerId, actorUsername, documentId,
                titles, recipients));
    }

    private void raise(int workspaceId, EntityType entityType, int ownerId, String actorUsername, Integer documentId,
                       List<String> titles, List<Integer> recipients) {
        // Null when there is no username, the user is not found or the lookup failed; then no
        // recipient is skipped as the actor and every notification is flagged as a system event.
        Integer actorUserId = resolveUserId(workspaceId, actorUsername);
        String actorLabel = notificationLabelResolver.resolveActorLabel(actorUserId);
        // The last argument is the fallback label: the title-cased type name followed by the id.
        String entityLabel = notificationLabelResolver.resolveEntityLabel(workspaceId, entityType, ownerId,
                EntityLabels.toTitleCase(entityType.name()) + " " + ownerId);
        // Built once and shared by all recipients; only the title list and the singular or plural
        // verb vary.
        NotificationMessage message = NotificationMessage.aboutDetail(
                titles.size() == 1 ? REMOVED_VERB : "removed your outline sections ", titlesLabel(titles), " from ");
        for (Integer recipient : recipients) {
            // The actor is not notified of their own removal; recipients are non-null because they
            // were filtered earlier.
            if (recipient.equals(actorUserId)) {
                continue;
            }
            // Each create has its own try, so one failure is logged and the loop moves on to the
            // remaining recipients.
            try {
                inAppNotificationService.create(NotificationCreateRequest.builder()
                        .workspaceId(workspaceId)
                        .recipientUserId(recipient)
                        .type(NotificationType.OUTLINE_SECTION_REMOVED)
                        .entityType(entityType.name())
                        .entityId(ownerId)
                        .documentId(null)
                        .actorUserId(actorUserId)
                        .systemEvent(actorUserId == null)
                        .messageSegments(message, actorLabel, entityLabel)
                        .targetRef(TargetRef.forEntity(entityType, ownerId))
                        .build());
            } catch (Exception e) {
                log.warn("Failed to notify user {} that document {} left the outline of {} {}",
                        recipient, documentId, entityType, ownerId, e);
            }
        }
    }

    private static String titlesLabel(List<String> titles) {
        if (titles.isEmpty()) {
            return "sections";
        }
        // With titles A to E this shows "A, B, C" and appends " and 2 more"; with two titles it
        // gives "A, B"; an empty list already returned the generic word.
        String shown = String.join(", ", titles.subList(0, Math.min(MAX_TITLES, titles.size())));
        return titles.size() > MAX_TITLES ? shown + " and " + (titles.size() - MAX_TITLES) + " more" : shown;
    }

    private static EntityType entityTypeOf(OutlineOwnerType ownerType) {
        // Every owner type other than MISC_ANALYSIS, null included, is treated as a proposal.
        return ownerType == OutlineOwnerType.MISC_ANALYSIS ? EntityType.MISC_ANALYSIS : EntityType.PROPOSAL;
    }

    private Integer resolveUserId(int workspaceId, String username) {
        // A missing or blank username skips the repository lookup and counts as no actor.
        if (username == null || username.isBlank()) {
            return null;
        }
        try {
            // Lookup errors are logged and treated like an unknown user, so the notifications
            // still go out without an actor.
            return workspaceUsersRepository.findWorkspaceUserId(workspaceId, username).orElse(null);
        } catch (Exception e) {
            log.warn("Failed to resolve workspace user {} in workspace {}", username, workspaceId, e);
            return null;
        }
    }
}
