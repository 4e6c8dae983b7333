/*
 * Serves a workspace's notification settings as a NotificationSettingsResponse and applies
 * single-setting updates, with all storage done by the repository. Each update writes one setting
 * first, then builds the response from the value just written plus fresh repository reads for the
 * other two fields. Because the repository falls back to defaults, a workspace with no row still
 * gets a complete response. The lead time is the only setting that is validated.
 */
package com.calvitra.notification.settings.service;

import com.calvitra.exception.GenericBadRequestException;
import com.calvitra.notification.settings.dto.NotificationSettingsResponse;
import com.calvitra.notification.settings.repository.NotificationSettingsRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class NotificationSettingsService {

    /**
     * Package-private so the same text can be matched against outside the class; it is the only
     * rejection this service raises.
     */
    static final String DEADLINE_LEAD_TIME_MUST_BE_POSITIVE =
            "Deadline lead time (days) must be a positive number";

    private final NotificationSettingsRepository notificationSettingsRepository;

    /**
     * Issues three separate single-column queries, so the fields are not read as one snapshot and
     * a concurrent update can land between them.
     */
    public NotificationSettingsResponse getSettings(int workspaceId) {
        var deadlineLeadTimeDays = notificationSettingsRepository.getDeadlineLeadTimeDays(workspaceId);

        return NotificationSettingsResponse.builder()
                .workspaceId(workspaceId)
                .deadlineLeadTimeDays(deadlineLeadTimeDays)
                .trackedOpportunityUpdateEnabled(
                        notificationSettingsRepository.isTrackedOpportunityUpdateEnabled(workspaceId))
                .collectionEditorAddedEnabled(
                        notificationSettingsRepository.isCollectionEditorAddedEnabled(workspaceId))
                .build();
    }

    public boolean isTrackedOpportunityUpdateEnabled(int workspaceId) {
        return notificationSettingsRepository.isTrackedOpportunityUpdateEnabled(workspaceId);
    }

    /**
     * The response echoes enabled instead of reading it back. The other two fields are read after
     * the upsert, so a freshly created row reports the default lead time of 7.
     */
    public NotificationSettingsResponse updateTrackedOpportunityUpdateEnabled(
            int workspaceId,
            boolean enabled,
            int actorUserId) {
        notificationSettingsRepository.upsertTrackedOpportunityUpdateEnabled(
                workspaceId, enabled, actorUserId);

        return NotificationSettingsResponse.builder()
                .workspaceId(workspaceId)
                .deadlineLeadTimeDays(
                        notificationSettingsRepository.getDeadlineLeadTimeDays(workspaceId))
                .trackedOpportunityUpdateEnabled(enabled)
                .collectionEditorAddedEnabled(
                        notificationSettingsRepository.isCollectionEditorAddedEnabled(workspaceId))
                .build();
    }

    /**
     * Same sequence as the tracked-opportunity update: write first, echo the new flag, and read
     * the other two settings after the write.
     */
    public NotificationSettingsResponse updateCollectionEditorAddedEnabled(
            int workspaceId,
            boolean enabled,
            int actorUserId) {
        notificationSettingsRepository.upsertCollectionEditorAddedEnabled(
                workspaceId, enabled, actorUserId);

        return NotificationSettingsResponse.builder()
                .workspaceId(workspaceId)
                .deadlineLeadTimeDays(
                        notificationSettingsRepository.getDeadlineLeadTimeDays(workspaceId))
                .trackedOpportunityUpdateEnabled(
                        notificationSettingsRepository.isTrackedOpportunityUpdateEnabled(workspaceId))
                .collectionEditorAddedEnabled(enabled)
                .build();
    }

    public NotificationSettingsResponse updateDeadlineLeadTimeDays(
            int workspaceId,
            int deadlineLeadTimeDays,
            int actorUserId) {
        // Zero and negative values are rejected before anything is written. For example, 0 throws
        // GenericBadRequestException and leaves any stored row unchanged.
        if (deadlineLeadTimeDays <= 0) {
            throw new GenericBadRequestException(DEADLINE_LEAD_TIME_MUST_BE_POSITIVE);
        }

        // Runs before the flag reads, so those reads see the row the upsert created or kept.
        notificationSettingsRepository.upsert(workspaceId, deadlineLeadTimeDays, actorUserId);

        return NotificationSettingsResponse.builder()
                .workspaceId(workspaceId)
                .deadlineLeadTimeDays(deadlineLeadTimeDays)
                .trackedOpportunityUpdateEnabled(
                        notificationSettingsRepository.isTrackedOpportunityUpdateEnabled(workspaceId))
                .collectionEditorAddedEnabled(
                        notificationSettingsRepository.isCollectionEditorAddedEnabled(workspaceId))
                .build();
    }
}
