/*
 * Turns a sink and a meter registry into an emitter. Each event is first handed to the sink, and
 * then its input and output token counts are added to meters tagged by the attribution's feature.
 */
package com.calvitra.llmusage;

import io.micrometer.core.instrument.MeterRegistry;

import lombok.extern.slf4j.Slf4j;

/**
 * Wires a round's emission to both the event store and the token meters,
 * sharing one failure policy.
 */
@Slf4j
public final class LlmUsageEvents {

    private LlmUsageEvents() {
    }

    /**
     * Stores and meters one event. Failures of either surface are logged and
     * never reach the caller.
     */
    public static void record(LlmUsageEvent event, LlmUsageEventSink sink,
            MeterRegistry registry) {
        // Storing and metering sit in separate try blocks, so a failing sink still lets the event
        // be metered, and the other way round.
        try {
            sink.record(event);
        } catch (RuntimeException e) {
            log.warn("Usage event {} was not queued for storage: {}",
                event.eventId(), e.getMessage());
        }

        NormalizedUsage usage = event.usage();
        try {
            // Both token counts are passed as they are. Whether absent counts are skipped is left
            // to LlmTokenMeters.
            LlmTokenMeters.record(registry, LlmTokenMeters.featureTag(event.attribution()),
                usage.inputTokens(), usage.outputTokens());
        } catch (RuntimeException e) {
            log.warn("Usage event {} was not metered: {}", event.eventId(), e.getMessage());
        }
    }

    /** The emitter that records each event through {@link #record}. */
    public static LlmUsageEmitter emitter(LlmUsageEventSink sink, MeterRegistry registry) {
        // The lambda captures the sink and the registry, so each emit reuses them through record.
        return event -> record(event, sink, registry);
    }
}
