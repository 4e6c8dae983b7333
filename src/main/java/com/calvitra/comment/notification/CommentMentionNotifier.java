/*
 * Turns a saved comment into in-app notifications for the people it concerns. publish maps the
 * comment's container and item to a notification target and drops comments whose container has no
 * owner. It hands the rest to AfterCommit.run. Inside that callback, deliver resolves user names
 * to workspace user ids and splits recipients into mentioned users and the wider context audience.
 * It then sends each group its own message through InAppNotificationService, one request per
 * recipient, logging a failure for any recipient instead of propagating it.
 */
package com.calvitra.comment.notification;

import com.calvitra.comment.enums.CommentSurface;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.notification.fanout.AfterCommit;
import com.calvitra.notification.fanout.EntityLabels;
import com.calvitra.notification.fanout.NotificationLabelResolver;
import com.calvitra.notification.inapp.NotificationType;
import com.calvitra.notification.inapp.dto.NotificationCreateRequest;
import com.calvitra.notification.inapp.dto.NotificationMessage;
import com.calvitra.notification.inapp.service.InAppNotificationService;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CommentMentionNotifier implements CommentNotificationPublisher {

    private static final Logger log = LoggerFactory.getLogger(CommentMentionNotifier.class);

    private static final String MENTIONED_YOU = "mentioned you in a comment on ";
    private static final String COMMENTED_ON = "commented on ";

    private final InAppNotificationService inAppNotificationService;
    private final WorkspaceUsersRepository workspaceUsersRepository;
    private final NotificationLabelResolver notificationLabelResolver;
    private final CommentContextAudience commentContextAudience;

    @Override
    public void publish(CommentRecipients recipients) {
        // An empty target means the container's owner type is null, so there is no entity to
        // attach the notification to.
        Optional<CommentNotificationTarget> target = CommentNotificationTarget.from(
                recipients.container(), recipients.itemRef());
        if (target.isEmpty()) {
            log.debug("Comment {} has no owning entity; no notification raised",
                    recipients.commentId());
            return;
        }
        // Only the target lookup runs inline; name resolution, audience lookup and notification
        // creation all happen inside the callback given to AfterCommit.run.
        AfterCommit.run(() -> deliver(recipients, target.get()));
    }

    private void deliver(CommentRecipients recipients, CommentNotificationTarget target) {
        int workspaceId = recipients.container().workspaceId();
        // The actor id is null when the name does not resolve, and that null is still passed to
        // the label resolver and into every request.
        Integer actorUserId = findUserId(workspaceId, recipients.actorUserName()).orElse(null);

        Set<Integer> mentionedUserIds = resolveAll(workspaceId, recipients.mentionedUserNames());
        Set<Integer> contextUserIds =
                new LinkedHashSet<>(commentContextAudience.resolve(
                        recipients.container(), target.entityType(), target.entityId()));
        // Removing the actor keeps people from being notified about their own comment;
        // remove(null) changes nothing when the actor did not resolve. Removing mentioned users
        // from the context set gives each person at most one notification, with the mention taking
        // priority. Example: mentioned {5, 7}, context {3, 5, 9} and actor 3 leave mentioned {5,
        // 7} and context {9}.
        mentionedUserIds.remove(actorUserId);
        contextUserIds.remove(actorUserId);
        contextUserIds.removeAll(mentionedUserIds);
        // Labels are resolved only after this check, so a comment with nobody to tell triggers no
        // label lookups.
        if (mentionedUserIds.isEmpty() && contextUserIds.isEmpty()) {
            return;
        }

        Delivery delivery = new Delivery(
                workspaceId,
                target,
                actorUserId,
                notificationLabelResolver.resolveActorLabel(actorUserId),
                entityLabel(workspaceId, target));

        notifyAll(delivery, mentionedUserIds, message(recipients, MENTIONED_YOU));
        notifyAll(delivery, contextUserIds, message(recipients, COMMENTED_ON));
    }

    /**
     * Outline-section comments with a non-blank item label get a message that also names the item;
     * any other surface, or a missing or blank label, uses the entity-only form.
     */
    private NotificationMessage message(CommentRecipients recipients, String prefix) {
        String itemLabel = recipients.itemLabel();
        if (recipients.container().surface() == CommentSurface.OUTLINE_SECTION
                && itemLabel != null && !itemLabel.isBlank()) {
            return NotificationMessage.aboutDetail(prefix, itemLabel, "");
        }
        return NotificationMessage.aboutEntity(prefix, "");
    }

    /**
     * Names that match no workspace user are dropped without logging. A lookup that throws is
     * logged and skipped, so one bad name cannot cancel the rest; the input's iteration order is
     * kept.
     */
    private Set<Integer> resolveAll(int workspaceId, Set<String> userNames) {
        Set<Integer> userIds = new LinkedHashSet<>();
        for (String userName : userNames) {
            try {
                findUserId(workspaceId, userName).ifPresent(userIds::add);
            } catch (Exception e) {
                log.warn("Failed to resolve mentioned userName={} in workspaceId={}",
                        userName, workspaceId, e);
            }
        }
        return userIds;
    }

    /**
     * Besides the entity type and id, the resolver receives the entity type's enum name as
     * converted by EntityLabels.toTitleCase.
     */
    private String entityLabel(int workspaceId, CommentNotificationTarget target) {
        return notificationLabelResolver.resolveEntityLabel(
                workspaceId, target.entityType(), target.entityId(),
                EntityLabels.toTitleCase(target.entityType().name()));
    }

    private void notifyAll(Delivery delivery, Set<Integer> recipientUserIds,
                           NotificationMessage message) {
        // Each recipient is tried separately: a failure is logged with the entity type and id, and
        // the loop continues.
        for (Integer recipientUserId : recipientUserIds) {
            try {
                notify(delivery, recipientUserId, message);
            } catch (Exception e) {
                log.warn("Failed to raise comment notification for recipientUserId={}, entityType={}, entityId={}",
                        recipientUserId, delivery.target().entityType(), delivery.target().entityId(), e);
            }
        }
    }

    private Optional<Integer> findUserId(int workspaceId, String userName) {
        return workspaceUsersRepository.findWorkspaceUserId(workspaceId, userName);
    }

    /**
     * Mention and context notifications alike are created with type COMMENT_MENTION and
     * systemEvent false, so only the message prefix tells them apart.
     */
    private void notify(Delivery delivery, int recipientUserId, NotificationMessage message) {
        inAppNotificationService.create(NotificationCreateRequest.builder()
                .workspaceId(delivery.workspaceId())
                .recipientUserId(recipientUserId)
                .type(NotificationType.COMMENT_MENTION)
                .entityType(delivery.target().entityType().name())
                .entityId(delivery.target().entityId())
                .actorUserId(delivery.actorUserId())
                .systemEvent(false)
                .messageSegments(message, delivery.actorLabel(), delivery.entityLabel())
                .targetRef(delivery.target().targetRef())
                .build());
    }

    /**
     * Holds the values shared by every notification for one comment, built once in deliver so the
     * actor and entity labels are resolved once rather than per recipient.
     */
    private record Delivery(int workspaceId,
                            CommentNotificationTarget target,
                            Integer actorUserId,
                            String actorLabel,
                            String entityLabel) {
    }
}
