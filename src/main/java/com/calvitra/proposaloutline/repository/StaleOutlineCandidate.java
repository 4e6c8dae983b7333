/*
 * Immutable record holding an outline's id, workspace id, current attempt run id, status and
 * effective activity timestamp.
 */
package com.calvitra.proposaloutline.repository;

import java.time.OffsetDateTime;
import java.util.UUID;

public record StaleOutlineCandidate(
    Integer outlineId,
    Integer workspaceId,
    UUID currentAttemptRunId,
    String status,
    OffsetDateTime effectiveActivityAt) {}
