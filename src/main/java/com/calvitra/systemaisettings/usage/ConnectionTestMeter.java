/*
 * Holds one attribution and connection id and stamps them on every usage record made during a
 * connection test. Chat-client probes get a client from the factory. Raw HTTP probes get a
 * RawHttpUsage wrapping a newly opened usage round. Ollama replies become a single finished
 * provider attempt. All three paths build the same kind of provider identity from the probed AI
 * settings plus the connection id, and events go to the shared usage sink and meter registry.
 */
package com.calvitra.systemaisettings.usage;

import com.calvitra.llmusage.LlmAccountingCoverage;
import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.llmusage.LlmCallOutcome;
import com.calvitra.llmusage.LlmProviderAttempt;
import com.calvitra.llmusage.LlmProviderIdentity;
import com.calvitra.llmusage.LlmUsageEventSink;
import com.calvitra.llmusage.LlmUsageEvents;
import com.calvitra.llmusage.LlmUsageRound;
import com.calvitra.llmusage.LlmUsageRoundPolicy;
import com.calvitra.llmusage.RawUsageReadings;
import com.calvitra.llmusage.client.AttributedChatClientFactory;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiSettings;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Clock;

import org.springframework.ai.chat.client.ChatClient;

/**
 * Usage metering for a system-AI connection test.
 *
 * <p>GenAI probes use a {@link ChatClient} from {@link #chatClient(SystemAiSettingsResolvedDto)};
 * raw HTTP probes are metered through {@link #rawHttp}. Ollama replies are recorded via
 * {@link #recordOllamaReply}.</p>
 */
public final class ConnectionTestMeter {
    private final LlmCallAttribution attribution;
    /**
     * May be null, because the constructor does not check it. It is passed through to every
     * provider identity.
     */
    private final Long connectionId;
    private final AttributedChatClientFactory chatClients;
    private final LlmUsageEventSink usageStore;
    private final MeterRegistry meterRegistry;
    private final Clock clock;

    public ConnectionTestMeter(LlmCallAttribution attribution, Long connectionId,
                               AttributedChatClientFactory chatClients, LlmUsageEventSink usageStore,
                               MeterRegistry meterRegistry, Clock clock) {
        // Fails fast on a missing collaborator, so no metering path can reach a null later.
        // connectionId is not part of this check.
        if (attribution == null || chatClients == null || usageStore == null
                || meterRegistry == null || clock == null) {
            throw new IllegalArgumentException(
                    "attribution, chat clients, usage store, meter registry and clock are required");
        }
        this.attribution = attribution;
        this.connectionId = connectionId;
        this.chatClients = chatClients;
        this.usageStore = usageStore;
        this.meterRegistry = meterRegistry;
        this.clock = clock;
    }

    public LlmCallAttribution attribution() {
        return attribution;
    }

    /** A {@link ChatClient} stamped with this meter's attribution. */
    public ChatClient chatClient(SystemAiSettingsResolvedDto resolved) {
        return chatClients.create(resolved, providerOf(resolved.getSettings()), attribution);
    }

    /** Opens the round for a raw HTTP probe. */
    public RawHttpUsage rawHttp(AiSettings settings) {
        // Each call opens a new round, so a test that probes twice over raw HTTP gets two rounds.
        // The round is settled only when finish is called on the returned RawHttpUsage.
        LlmUsageRound round = LlmUsageRound.openCorrelated(attribution, providerOf(settings), false,
                clock,
                LlmUsageEvents.emitter(usageStore, meterRegistry), LlmUsageRoundPolicy.DEFAULT);
        return new RawHttpUsage(round);
    }

    /**
     * Records an Ollama reply's token usage. Records nothing if the reply carries no reading.
     */
    public void recordOllamaReply(AiSettings settings, String replyBody) {
        // When the body yields no reading, nothing is begun, so no attempt and no event are
        // created.
        RawUsageReadings.ollamaGeneration(replyBody).ifPresent(reading -> {
            LlmProviderAttempt attempt = LlmProviderAttempt.begin(attribution,
                    providerOf(settings), false, clock);
            attempt.observe(reading);
            // The attempt is closed as OK with coverage UNAVAILABLE. An event is recorded only
            // when finish returns one.
            attempt.finish(LlmCallOutcome.OK, LlmAccountingCoverage.UNAVAILABLE)
                    .ifPresent(event -> LlmUsageEvents.record(event, usageStore, meterRegistry));
        });
    }

    public LlmProviderIdentity providerOf(AiSettings settings) {
        // Framework type and model are read from the settings being probed, and this meter's
        // connection id is added to them.
        return new LlmProviderIdentity(settings.getFrameworkType(), settings.getModel(), connectionId);
    }
}
