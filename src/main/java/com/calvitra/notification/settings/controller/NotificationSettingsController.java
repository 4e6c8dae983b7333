/*
 * Serves REST endpoints under /api/notification-settings that read and change one workspace's
 * notification settings. Every handler takes the workspace id from the request context, so no
 * request parameter chooses it. The update handlers also look up the acting user's workspace-user
 * id before they hand off to NotificationSettingsService. Each endpoint returns 200 with the full
 * settings object the service returns.
 */
package com.calvitra.notification.settings.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.notification.settings.dto.NotificationSettingsResponse;
import com.calvitra.notification.settings.dto.UpdateCollectionEditorAddedRequest;
import com.calvitra.notification.settings.dto.UpdateNotificationSettingsRequest;
import com.calvitra.notification.settings.dto.UpdateTrackedOpportunityUpdateRequest;
import com.calvitra.notification.settings.service.NotificationSettingsService;

import jakarta.validation.Valid;

import java.sql.SQLException;

import lombok.AllArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lombok builds a constructor that takes the three final fields, and Spring uses it to inject
 * them.
 */
@RestController
@RequestMapping(path = "/api/notification-settings")
@AllArgsConstructor
public class NotificationSettingsController {

    private final NotificationSettingsService notificationSettingsService;
    private final ContextManagerService contextManagerService;
    private final WorkspaceUsersRepository workspaceUsersRepository;

    @GetMapping
    public ResponseEntity<NotificationSettingsResponse> getSettings() {
        // The workspace comes only from the context, so a GET always returns the settings of the
        // caller's own workspace.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        return ResponseEntity.ok(notificationSettingsService.getSettings(workspaceId));
    }

    /**
     * A PUT on the base path sends only the deadline lead time to the service. The two on/off
     * notifications each have their own sub-path.
     */
    @PutMapping
    public ResponseEntity<NotificationSettingsResponse> updateSettings(
            @RequestBody @Valid UpdateNotificationSettingsRequest request) throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // This lookup runs before the service call, so a SQLException from it stops the request
        // before any setting is written.
        int actorUserId = resolveActorUserId(workspaceId);
        return ResponseEntity.ok(
                notificationSettingsService.updateDeadlineLeadTimeDays(
                        workspaceId,
                        request.getDeadlineLeadTimeDays(),
                        actorUserId));
    }

    @PutMapping("/tracked-opportunity-update")
    public ResponseEntity<NotificationSettingsResponse> updateTrackedOpportunityUpdate(
            @RequestBody @Valid UpdateTrackedOpportunityUpdateRequest request) throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        int actorUserId = resolveActorUserId(workspaceId);
        // @Valid with @NotNull on the request rejects an omitted enabled field, so getEnabled() is
        // never null by the time this line runs.
        return ResponseEntity.ok(
                notificationSettingsService.updateTrackedOpportunityUpdateEnabled(
                        workspaceId,
                        request.getEnabled(),
                        actorUserId));
    }

    @PutMapping("/collection-editor-added")
    public ResponseEntity<NotificationSettingsResponse> updateCollectionEditorAdded(
            @RequestBody @Valid UpdateCollectionEditorAddedRequest request) throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        int actorUserId = resolveActorUserId(workspaceId);
        return ResponseEntity.ok(
                notificationSettingsService.updateCollectionEditorAddedEnabled(
                        workspaceId,
                        request.getEnabled(),
                        actorUserId));
    }

    /**
     * Looks up the context user's workspace-user id in the given workspace. The update methods
     * pass this id as actorUserId. Any SQLException goes to the caller unchanged.
     */
    private int resolveActorUserId(int workspaceId) throws SQLException {
        String username = contextManagerService.getContext().getUsername();
        return workspaceUsersRepository.getWorkspaceUserId(workspaceId, username);
    }
}
