/*
 * Serves REST endpoints under /api/notifications that read the signed-in user's in-app
 * notifications and mark them read, through InAppNotificationService. Every handler takes the
 * workspace from the request context and the recipient as the caller's workspace-user id in that
 * workspace, so no request parameter can choose another user's notifications.
 */
package com.calvitra.notification.inapp.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.notification.inapp.NotificationCategory;
import com.calvitra.notification.inapp.dto.NotificationFeedResponse;
import com.calvitra.notification.inapp.dto.NotificationResponse;
import com.calvitra.notification.inapp.service.InAppNotificationService;

import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/notifications")
@AllArgsConstructor
public class InAppNotificationController {

    private static final String DEFAULT_PAGE_SIZE = "20";
    private static final String DEFAULT_WIDGET_LIMIT = "10";

    private final InAppNotificationService inAppNotificationService;
    private final ContextManagerService contextManagerService;
    private final WorkspaceUsersRepository workspaceUsersRepository;

    /** One page of the workspace feed, optionally only read or unread ones, or one category. */
    @GetMapping
    public ResponseEntity<NotificationFeedResponse> getFeed(
            @RequestParam(required = false) Boolean read,
            @RequestParam(required = false) NotificationCategory category,
            @RequestParam(defaultValue = "0") int offset,
            @RequestParam(defaultValue = DEFAULT_PAGE_SIZE) int pageSize) throws SQLException {
        int workspaceId = workspaceId();
        return ResponseEntity.ok(inAppNotificationService.listForWorkspaceFeed(
                workspaceId, recipientUserId(workspaceId), read, category, offset, pageSize));
    }

    @GetMapping("/unread-count")
    public ResponseEntity<Integer> countUnread() throws SQLException {
        int workspaceId = workspaceId();
        return ResponseEntity.ok(inAppNotificationService.countUnread(workspaceId, recipientUserId(workspaceId)));
    }

    @GetMapping("/entity/{entityType}/{entityId}")
    public ResponseEntity<List<NotificationResponse>> getForEntity(@PathVariable String entityType,
                                                                   @PathVariable int entityId) throws SQLException {
        int workspaceId = workspaceId();
        return ResponseEntity.ok(inAppNotificationService.listForEntity(
                workspaceId, recipientUserId(workspaceId), entityType, entityId));
    }

    @GetMapping("/entity/{entityType}/{entityId}/unread-count")
    public ResponseEntity<Integer> countUnreadForEntity(@PathVariable String entityType,
                                                        @PathVariable int entityId) throws SQLException {
        int workspaceId = workspaceId();
        return ResponseEntity.ok(inAppNotificationService.countUnreadForEntity(
                workspaceId, recipientUserId(workspaceId), entityType, entityId));
    }

    /** The newest notifications about the given entity types, within an optional [from, to) window. */
    @GetMapping("/widget")
    public ResponseEntity<List<NotificationResponse>> getWidget(
            @RequestParam List<String> entityTypes,
            @RequestParam(required = false) OffsetDateTime from,
            @RequestParam(required = false) OffsetDateTime to,
            @RequestParam(defaultValue = DEFAULT_WIDGET_LIMIT) int limit) throws SQLException {
        int workspaceId = workspaceId();
        return ResponseEntity.ok(inAppNotificationService.listForEntityTypeWidget(
                workspaceId, recipientUserId(workspaceId), entityTypes, from, to, limit));
    }

    /** Another user's notification, or one that does not exist, is answered 404 by the service. */
    @PostMapping("/{notificationId}/read")
    public ResponseEntity<Void> markRead(@PathVariable int notificationId) throws SQLException {
        int workspaceId = workspaceId();
        inAppNotificationService.markRead(workspaceId, recipientUserId(workspaceId), notificationId);
        return ResponseEntity.noContent().build();
    }

    /** Marks the caller's unread notifications read, within the same filters the feed takes; answers how many. */
    @PostMapping("/read-all")
    public ResponseEntity<Integer> markAllRead(@RequestParam(required = false) Boolean read,
                                               @RequestParam(required = false) NotificationCategory category)
            throws SQLException {
        int workspaceId = workspaceId();
        return ResponseEntity.ok(inAppNotificationService.markAllRead(
                workspaceId, recipientUserId(workspaceId), read, category));
    }

    private int workspaceId() {
        return contextManagerService.getContext().getWorkspaceId();
    }

    private int recipientUserId(int workspaceId) throws SQLException {
        return workspaceUsersRepository.getWorkspaceUserId(workspaceId, contextManagerService.getContext().getUsername());
    }
}
