package com.calvitra.llmhealth;

import java.time.Instant;

/**
 * Outcome of one LLM provider health probe.
 *
 * @param available whether the provider answered the ping
 * @param provider  the framework name of the probed provider, or null when none is configured
 * @param checkedAt when the probe ran
 * @param message   why the provider is unavailable; null when available
 */
public record LlmHealthStatus(boolean available, String provider, Instant checkedAt, String message) {
}
