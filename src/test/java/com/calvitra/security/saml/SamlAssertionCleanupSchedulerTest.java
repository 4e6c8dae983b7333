package com.calvitra.security.saml;

import static com.calvitra.documentstore.db.tables.SamlConsumedAssertion.SAML_CONSUMED_ASSERTION;
import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.IntegrationTest;

import java.time.OffsetDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** J100: the hourly purge drops expired consumed assertion ids and keeps live ones. */
class SamlAssertionCleanupSchedulerTest extends IntegrationTest {

    @Autowired
    private SamlAssertionCleanupScheduler scheduler;

    @Test
    void expiredAssertionIdsArePurged() {
        dsl.insertInto(SAML_CONSUMED_ASSERTION, SAML_CONSUMED_ASSERTION.ASSERTION_ID, SAML_CONSUMED_ASSERTION.EXPIRES_AT)
                .values("expired-id", OffsetDateTime.now().minusMinutes(1))
                .values("live-id", OffsetDateTime.now().plusHours(1))
                .execute();
        scheduler.purgeExpired();
        assertThat(dsl.select(SAML_CONSUMED_ASSERTION.ASSERTION_ID).from(SAML_CONSUMED_ASSERTION)
                .fetch(SAML_CONSUMED_ASSERTION.ASSERTION_ID)).contains("live-id").doesNotContain("expired-id");
    }
}
