/*
 * A Spring component that creates a new ConnectionTestMeter for each connection test. Each meter's
 * usage is attributed to the signed-in user under the CONNECTION_TEST feature. The injected
 * chat-client factory, usage sink and meter registry are shared by all meters it creates.
 */
package com.calvitra.systemaisettings.usage;

import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.llmusage.LlmUsageEventSink;
import com.calvitra.llmusage.LlmUsageFeature;
import com.calvitra.llmusage.client.AttributedChatClientFactory;
import com.calvitra.llmusage.client.RequestInitiators;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Clock;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Creates the usage meter for a system-AI connection test, attributed to the signed-in admin.
 */
@Component
@RequiredArgsConstructor
public class ConnectionTestMeters {
    private final AttributedChatClientFactory chatClients;
    private final LlmUsageEventSink usageStore;
    private final MeterRegistry meterRegistry;

    /**
     * Builds the meter for the signed-in admin and the given connection.
     *
     * @throws IllegalStateException if no user is signed in
     */
    public ConnectionTestMeter forSignedInAdmin(Long connectionId) {
        // There is no fallback initiator. Without a signed-in user the test cannot be metered, and
        // the call fails before any meter exists.
        LlmCallInitiator admin = RequestInitiators.signedInUser().orElseThrow(() ->
                new IllegalStateException(
                        "A connection test is charged to the admin who ran it, and nobody is signed in"));
        // connectionId is passed through unchecked and may be null. Each meter gets a UTC system
        // clock.
        return new ConnectionTestMeter(LlmCallAttribution.of(admin, LlmUsageFeature.CONNECTION_TEST),
                connectionId, chatClients, usageStore, meterRegistry, Clock.systemUTC());
    }
}
