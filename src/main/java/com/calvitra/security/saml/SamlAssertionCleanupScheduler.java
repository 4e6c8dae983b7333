/*
 * Deletes consumed-assertion rows whose expiry has passed, at second and minute zero of every hour
 * under the six-field Spring cron, and logs only when at least one row was removed.
 */
package com.calvitra.security.saml;

import java.time.OffsetDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class SamlAssertionCleanupScheduler {

    private final SamlConsumedAssertionRepository repository;

    @Scheduled(cron = "0 0 * * * *")
    public void purgeExpired() {
        int deleted = repository.deleteExpiredBefore(OffsetDateTime.now());
        if (deleted > 0) {
            log.info("SAML replay cleanup: removed {} expired consumed-assertion rows", deleted);
        }
    }
}
