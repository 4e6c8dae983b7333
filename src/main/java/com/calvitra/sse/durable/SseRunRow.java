/*
 * One stored durable run (sse_run): its identity (flow, resource, attempt), audience mode, state
 * and last sequence, and once terminal, the terminal event and the retention deadlines.
 */
package com.calvitra.sse.durable;

import com.calvitra.sse.api.RunReference;
import com.calvitra.sse.api.RunState;
import com.calvitra.sse.security.AuthorizedAudience;
import com.calvitra.sse.security.ResourceReference;

import java.time.OffsetDateTime;
import java.util.UUID;

public record SseRunRow(
        UUID runId,
        String flowType,
        Integer workspaceId,
        String resourceType,
        String resourceId,
        String attemptKey,
        AuthorizedAudience.Mode audienceMode,
        RunState state,
        Long lastSequence,
        OffsetDateTime createdAt,
        OffsetDateTime terminalAt,
        OffsetDateTime eventsExpireAt,
        OffsetDateTime snapshotExpiresAt,
        Long terminalSequence,
        String terminalEventId,
        String terminalEventName,
        Integer terminalSchemaVersion,
        String terminalPayload,
        String terminalWireData) {

    public ResourceReference resource() {
        return new ResourceReference(workspaceId, resourceType, resourceId);
    }

    public RunReference toReference() {
        return new RunReference(runId, flowType, resource(), attemptKey);
    }
}
