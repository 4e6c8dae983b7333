/*
 * Runs the registry's keep-alive sweep on a fixed delay, passing it the configured idle threshold.
 */
package com.calvitra.sse.transientstream;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class TransientSessionHeartbeat {

    private final TransientSessionRegistry registry;

    /**
     * Defaults to 12000 ms when the property is unset.
     */
    @Value("${sse.heartbeat.idle-threshold-ms:#{12000}}")
    private long idleThresholdMillis;

    /**
     * With a fixed delay, the next sweep starts 5000 ms (by default) after the previous one
     * returns, so sweeps never overlap.
     */
    @Scheduled(fixedDelayString = "${sse.heartbeat.interval-ms:#{5000}}")
    public void sendKeepAlives() {
        registry.sendKeepAlives(idleThresholdMillis);
    }
}
