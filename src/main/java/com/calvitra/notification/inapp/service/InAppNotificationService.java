/*
 * Wraps the in-app notification repository so that each read returns notifications as response
 * objects. Every list path collects a batch of rows and passes it through toResponses. toResponses
 * enriches the whole batch with one enricher call and one detail-presence query, then maps each
 * row. Counts, single-row creation and read-marking go straight to the repository. markRead turns
 * an update that touched no row into a not-found error.
 */
package com.calvitra.notification.inapp.service;

import com.calvitra.documentstore.db.tables.pojos.Notification;
import com.calvitra.exception.GenericNotFoundException;
import com.calvitra.notification.inapp.NotificationCategory;
import com.calvitra.notification.inapp.dto.NotificationCreateRequest;
import com.calvitra.notification.inapp.dto.NotificationFeedResponse;
import com.calvitra.notification.inapp.dto.NotificationResponse;
import com.calvitra.notification.inapp.mapper.InAppNotificationMapper;
import com.calvitra.notification.inapp.repository.InAppNotificationRepository;
import com.calvitra.targetref.TargetDetailPresence;
import com.calvitra.targetref.TargetRow;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class InAppNotificationService {

    /**
     * The package-private message passed to GenericNotFoundException when markRead updates
     * nothing.
     */
    static final String NOTIFICATION_NOT_FOUND = "Notification not found";

    private final InAppNotificationRepository notificationRepository;
    private final NotificationEnricher notificationEnricher;
    private final TargetDetailPresence targetDetailPresence;

    /**
     * Always returns a present Optional wrapping the inserted row, mapped through the
     * single-argument toResponse without enrichment.
     */
    public Optional<NotificationResponse> create(final NotificationCreateRequest request) {
        final Notification created = notificationRepository.insert(request);
        return Optional.of(InAppNotificationMapper.toResponse(created));
    }

    public NotificationFeedResponse listForWorkspaceFeed(final int workspaceId, final int recipientUserId,
                                                         final Boolean readFilter,
                                                         final NotificationCategory categoryFilter,
                                                         final int offset, final int pageSize) {
        // Fetch one extra row to know whether another page exists without a COUNT.
        final List<Notification> notifications = notificationRepository.listByRecipient(
                workspaceId, recipientUserId, readFilter, categoryFilter, offset, pageSize + 1);
        // More rows than pageSize can only come from the extra fetched row. For example, pageSize
        // 20 with 21 rows returned gives hasMore true and a 20-row page, while 20 or fewer rows
        // gives false.
        final boolean hasMore = notifications.size() > pageSize;
        // Drops the look-ahead row so it is neither enriched nor returned.
        final List<Notification> page = notifications.stream().limit(pageSize).toList();
        // Only the trimmed page reaches enrichment and the detail-presence query.
        final List<NotificationResponse> responses = toResponses(workspaceId, page);
        return NotificationFeedResponse.builder()
                .notifications(responses)
                .offset(offset)
                .pageSize(pageSize)
                .hasMore(hasMore)
                .build();
    }

    /**
     * Returns every matching row without paging, enriched the same way as the feed.
     */
    public List<NotificationResponse> listForEntity(final int workspaceId, final int recipientUserId,
                                                    final String entityType, final int entityId) {
        return toResponses(workspaceId, notificationRepository.listByRecipientAndEntity(
                workspaceId, recipientUserId, entityType, entityId));
    }

    public List<NotificationResponse> listForEntityTypeWidget(final int workspaceId, final int recipientUserId,
                                                              final List<String> entityTypes,
                                                              final OffsetDateTime from,
                                                              final OffsetDateTime to, final int limit) {
        return toResponses(workspaceId, notificationRepository.listByRecipientAndEntityTypes(
                workspaceId, recipientUserId, entityTypes, from, to, limit));
    }

    /** Enriches the batch once and projects each row into its response. */
    private List<NotificationResponse> toResponses(final int workspaceId,
                                                   final List<Notification> notifications) {
        // Enrichment runs once for the whole list, so per-row lookups of actor name, entity title
        // and missing/archived state come from this batch result rather than from a query per
        // notification.
        final NotificationEnricher.Enrichment enrichment = notificationEnricher.enrich(workspaceId, notifications);
        // One batched query for every detail ref whose row no longer exists.
        final Set<Long> missingDetails = targetDetailPresence.findRowsWithMissingDetail(workspaceId,
                targetRows(notifications));
        // Response order follows repository order. The missing-detail set is keyed by the
        // notification id as an int widened to Long, the same int form that targetRows hands to
        // TargetRow, so the two must stay in step.
        return notifications.stream()
                .map(notification -> InAppNotificationMapper.toResponse(notification,
                        enrichment.actorName(notification),
                        enrichment.entityTitle(notification),
                        // The target counts as missing when its entity is gone or its detail row no longer exists.
                        enrichment.targetMissing(notification)
                                || missingDetails.contains(Long.valueOf(notification.getId().intValue())),
                        enrichment.targetArchived(notification)))
                .toList();
    }

    /** Shapes the page's notifications for the batched element-existence check. */
    private static List<TargetRow> targetRows(final List<Notification> notifications) {
        // Each row carries the notification id, its target ref, entity type and entity id. A null
        // entity id stays null, and any other is sent as its decimal string.
        return notifications.stream()
                .map(notification -> new TargetRow(
                        notification.getId().intValue(),
                        notification.getTargetRef(),
                        notification.getEntityType(),
                        notification.getEntityId() == null ? null : String.valueOf(notification.getEntityId())))
                .toList();
    }

    public int countUnread(final int workspaceId, final int recipientUserId) {
        return notificationRepository.countUnread(workspaceId, recipientUserId);
    }

    public int countUnreadForEntity(final int workspaceId, final int recipientUserId,
                                    final String entityType, final int entityId) {
        return notificationRepository.countUnreadByEntity(workspaceId, recipientUserId, entityType, entityId);
    }

    /**
     * Throws GenericNotFoundException whenever the repository reports that no row was updated for
     * this workspace, recipient and id.
     */
    public void markRead(final int workspaceId, final int recipientUserId, final int notificationId) {
        final boolean updated = notificationRepository.markRead(workspaceId, recipientUserId, notificationId);
        if (!updated) {
            throw new GenericNotFoundException(NOTIFICATION_NOT_FOUND);
        }
    }

    /**
     * Returns the repository's count, scoped by the same read and category filters the feed
     * accepts.
     */
    public int markAllRead(final int workspaceId, final int recipientUserId, final Boolean readFilter,
                           final NotificationCategory categoryFilter) {
        return notificationRepository.markAllRead(workspaceId, recipientUserId, readFilter, categoryFilter);
    }
}
