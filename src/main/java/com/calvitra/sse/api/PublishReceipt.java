/*
 * Result of a publish: run id, assigned sequence, event id and a created flag.
 */
package com.calvitra.sse.api;

import java.util.UUID;

public record PublishReceipt(UUID runId, long sequence, String eventId, boolean created) {}
