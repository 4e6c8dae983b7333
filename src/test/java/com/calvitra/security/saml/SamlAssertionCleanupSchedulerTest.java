/*
 * Inserts one consumed SAML assertion id that expired a minute ago and one valid for another hour,
 * runs the scheduler's purge directly, and checks that only the expired id is gone.
 */
package com.calvitra.security.saml;

import static com.calvitra.documentstore.db.tables.SamlConsumedAssertion.SAML_CONSUMED_ASSERTION;
import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.IntegrationTest;

import java.time.OffsetDateTime;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The hourly purge drops expired consumed assertion ids and keeps live ones. */
class SamlAssertionCleanupSchedulerTest extends IntegrationTest {

    /**
     * Injected from the application context and called directly instead of waiting for its
     * schedule.
     */
    @Autowired
    private SamlAssertionCleanupScheduler scheduler;

    @Test
    void expiredAssertionIdsArePurged() {
        // The random suffixes keep the ids unique in a table that other runs may also fill.
        String expired = "expired-" + UUID.randomUUID();
        String live = "live-" + UUID.randomUUID();
        // Expired by one minute and valid for one more hour: the purge has to tell them apart by
        // expires_at.
        dsl.insertInto(SAML_CONSUMED_ASSERTION, SAML_CONSUMED_ASSERTION.ASSERTION_ID, SAML_CONSUMED_ASSERTION.EXPIRES_AT)
                .values(expired, OffsetDateTime.now().minusMinutes(1))
                .values(live, OffsetDateTime.now().plusHours(1))
                .execute();
        scheduler.purgeExpired();
        // contains and doesNotContain leave room for rows written by other tests, which an exact
        // match would not.
        assertThat(dsl.select(SAML_CONSUMED_ASSERTION.ASSERTION_ID).from(SAML_CONSUMED_ASSERTION)
                .fetch(SAML_CONSUMED_ASSERTION.ASSERTION_ID)).contains(live).doesNotContain(expired);
    }
}
