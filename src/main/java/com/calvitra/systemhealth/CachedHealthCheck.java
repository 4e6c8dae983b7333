/*
 * Reuses the last health result of one upstream service for a while, so that frequent polling
 * of the health report does not call the service every time. A check that throws is reported as
 * DOWN with a sanitised message and is cached like any other result.
 */
package com.calvitra.systemhealth;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CachedHealthCheck {

    private final String serviceName;
    private final Duration ttl;
    private final Clock clock;

    private ServiceHealthDto cached;
    private Instant cachedAt;

    public CachedHealthCheck(String serviceName, Duration ttl) {
        this.serviceName = serviceName;
        this.ttl = ttl;
        this.clock = Clock.systemUTC();
    }

    /** The cached result while it is fresh, otherwise the result of a new check. */
    public synchronized ServiceHealthDto get(Supplier<ServiceHealthDto> check) {
        Instant now = clock.instant();
        if (cached != null && cachedAt.plus(ttl).isAfter(now)) {
            return cached;
        }
        ServiceHealthDto result;
        try {
            result = check.get();
        } catch (RuntimeException e) {
            log.warn("{} health check failed: {}", serviceName, e.getMessage());
            result = ServiceHealthDto.builder()
                    .status(ServiceStatus.DOWN)
                    .lastChecked(OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS))
                    .message(HealthMessageSanitizer.sanitize(e))
                    .build();
        }
        cached = result;
        cachedAt = now;
        return result;
    }
}
