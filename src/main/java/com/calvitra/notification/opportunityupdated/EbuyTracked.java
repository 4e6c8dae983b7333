package com.calvitra.notification.opportunityupdated;

import java.time.OffsetDateTime;

/**
 * A tracked eBuy opportunity with the facts needed to check it for updates: its workspace,
 * title and due date.
 */
public record EbuyTracked(
        int opportunityId,
        int workspaceId,
        String title,
        OffsetDateTime dueDate) {
}
