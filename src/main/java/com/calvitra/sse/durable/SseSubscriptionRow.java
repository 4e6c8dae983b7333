/*
 * One durable subscription (sse_subscription): the stream serving a run to a user on an instance,
 * its status, the sequences it started from and last wrote, and its lease.
 */
package com.calvitra.sse.durable;

import java.time.OffsetDateTime;
import java.util.UUID;

public record SseSubscriptionRow(
        UUID subscriptionId,
        String connectionId,
        UUID runId,
        Integer workspaceId,
        String userId,
        String instanceId,
        String flowType,
        SubscriptionStatus status,
        Long initialSequence,
        Long lastWrittenSequence,
        OffsetDateTime createdAt,
        OffsetDateTime leaseExpiresAt,
        OffsetDateTime closedAt) {
}
