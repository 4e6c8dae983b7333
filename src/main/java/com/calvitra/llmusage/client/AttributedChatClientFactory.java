/*
 * Builds Spring AI chat clients that meter every call against one fixed attribution and provider
 * identity. The two-argument create derives the provider identity from the resolved settings and
 * hands off to the three-argument form. That form makes a new LlmUsageAdvisor over the shared
 * usage sink and meter registry and wraps it around a chat model built by ChatModelFactory from
 * the same settings. Each call returns a new client and advisor, so a client carries only the
 * attribution it was built with.
 */
package com.calvitra.llmusage.client;

import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.llmusage.LlmProviderIdentity;
import com.calvitra.llmusage.LlmUsageAdvisor;
import com.calvitra.llmusage.LlmUsageEventSink;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ChatModelFactory;
import com.calvitra.technicalalignment.llm.advisor.TokenUsageSink;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Clock;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.client.advisor.api.Advisor;
import org.springframework.stereotype.Component;

/**
 * Per-call attributed {@link ChatClient}s.
 *
 * <p>Every client carries a single {@link LlmUsageAdvisor} that records the call's usage against
 * the given attribution and provider identity.
 */
@Component
@RequiredArgsConstructor
public class AttributedChatClientFactory {
    private final ChatModelFactory chatModelFactory;
    private final LlmUsageEventSink usageStore;
    private final MeterRegistry meterRegistry;

    /** Builds an attributed client reported against the settings' provider identity. */
    public ChatClient create(SystemAiSettingsResolvedDto settings,
            LlmCallAttribution attribution) {
        return create(settings, LlmProviderIdentity.of(settings), attribution);
    }

    /**
     * Builds an attributed client reported against the given provider identity rather than the
     * one derived from the settings.
     */
    public ChatClient create(SystemAiSettingsResolvedDto settings,
            LlmProviderIdentity provider, LlmCallAttribution attribution) {
        // Attribution is checked before any model is created, so a null attribution fails fast
        // with IllegalArgumentException. The provider identity is not checked here.
        if (attribution == null) {
            throw new IllegalArgumentException(
                    "An attributed chat client needs the call's attribution");
        }
        // TokenUsageSink.NOOP means counts go only to the usage store and the meter registry. The
        // advisor is given the system UTC clock.
        LlmUsageAdvisor usage = new LlmUsageAdvisor(
                attribution, provider, usageStore, meterRegistry,
                TokenUsageSink.NOOP, Clock.systemUTC());
        // The usage advisor is the client's only default advisor, so every prompt sent through
        // this client passes through it.
        return ChatClient.builder(chatModelFactory.createChatModel(settings))
                .defaultAdvisors(new Advisor[] {usage})
                .build();
    }
}
