/*
 * Turns each image call outcome into one LlmUsageEvent and passes it to LlmUsageEvents.record with
 * the sink and meter registry. record and recordFailure only choose the usage and the outcome. The
 * private record fills in every other field with fixed values and a timestamp from the clock,
 * which defaults to UTC system time.
 */
package com.calvitra.imagegeneration.usage;

import com.calvitra.imagegeneration.GeneratedImage;
import com.calvitra.llmusage.LlmAccountingCoverage;
import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.llmusage.LlmCallOutcome;
import com.calvitra.llmusage.LlmDispatchEvidence;
import com.calvitra.llmusage.LlmProviderIdentity;
import com.calvitra.llmusage.LlmUsageEvent;
import com.calvitra.llmusage.LlmUsageEventSink;
import com.calvitra.llmusage.LlmUsageEvents;
import com.calvitra.llmusage.NormalizedUsage;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Clock;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Emits usage events for image-generation calls to the shared {@link LlmUsageEventSink} and meter
 * registry.
 *
 * <p>A successful call records an {@code OK} event with the usage the provider reported, or
 * {@link NormalizedUsage#UNREPORTED} when none was reported. A failed call records an {@code ERROR}
 * event at {@link NormalizedUsage#UNREPORTED}.
 */
@Component
public class ImageUsageMeter {

    private final LlmUsageEventSink usageStore;
    private final MeterRegistry meterRegistry;
    private final Clock clock;

    @Autowired
    public ImageUsageMeter(LlmUsageEventSink usageStore, MeterRegistry meterRegistry) {
        this(usageStore, meterRegistry, Clock.systemUTC());
    }

    /** Allows a fixed clock. */
    ImageUsageMeter(LlmUsageEventSink usageStore, MeterRegistry meterRegistry, Clock clock) {
        this.usageStore = usageStore;
        this.meterRegistry = meterRegistry;
        // The clock is read when the event is built, after the call has finished, so the timestamp
        // marks recording time rather than the start of the call.
        this.clock = clock;
    }

    /**
     * Records one image call attributed to {@code attribution}, served by {@code provider}, carrying
     * the provider's reported usage. A call that reported no usage records UNREPORTED, never a
     * fabricated zero.
     */
    public void record(LlmCallAttribution attribution, LlmProviderIdentity provider, GeneratedImage image) {
        // A null image and an image with null usage both fall back to UNREPORTED, so a caller may
        // pass null for an image it never received.
        NormalizedUsage usage = image != null && image.usage() != null ? image.usage() : NormalizedUsage.UNREPORTED;
        record(attribution, provider, usage, LlmCallOutcome.OK);
    }

    /**
     * Records one failed image call attributed to {@code attribution}, served by {@code provider},
     * with UNREPORTED usage.
     */
    public void recordFailure(LlmCallAttribution attribution, LlmProviderIdentity provider) {
        record(attribution, provider, NormalizedUsage.UNREPORTED, LlmCallOutcome.ERROR);
    }

    private void record(LlmCallAttribution attribution, LlmProviderIdentity provider, NormalizedUsage usage,
                        LlmCallOutcome outcome) {
        // Every event gets two fresh random UUIDs and the same fixed values (count 1, false,
        // RESPONSE_RECEIVED, UNAVAILABLE) whatever the outcome, so success and failure events
        // differ only in usage and outcome.
        LlmUsageEvent event = new LlmUsageEvent(
                UUID.randomUUID(), UUID.randomUUID(), 1, clock.instant(),
                attribution, provider, usage,
                false,
                outcome,
                LlmDispatchEvidence.RESPONSE_RECEIVED,
                LlmAccountingCoverage.UNAVAILABLE);
        LlmUsageEvents.record(event, usageStore, meterRegistry);
    }
}
