/*
 * Describes a feature's current provider. It shows whether the provider is configured and enabled,
 * where the assignment comes from, the connection's details, audit fields, and why the provider is
 * unavailable when it cannot be used. streaming is boxed, so it may be null.
 */
package com.calvitra.llmconfig.dto;

import java.time.OffsetDateTime;

public record LlmFeatureStatusResponse(
        String feature,
        boolean configured,
        boolean enabled,
        AssignmentSource source,
        Long connectionId,
        String connectionName,
        String framework,
        String model,
        String region,
        String authMethod,
        boolean tokenLimitTuned,
        String updatedBy,
        OffsetDateTime updatedAt,
        String managedByProperty,
        String unavailableReason,
        /** Whether the provider streams token by token. */
        Boolean streaming
) {}
