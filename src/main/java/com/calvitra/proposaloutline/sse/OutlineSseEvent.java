package com.calvitra.proposaloutline.sse;

import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;

/**
 * Domain event for the workspace-scoped outline stream.
 *
 * <p>A {@code message} carrying a JSON object is merged into the envelope payload for the
 * structured event types; any other message is carried verbatim with progress metadata derived
 * from {@code type}.
 */
public record OutlineSseEvent(ProposalOutlineEventType type, String message) {}
