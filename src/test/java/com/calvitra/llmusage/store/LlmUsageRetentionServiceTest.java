/*
 * Inserts two usage events directly with jOOQ, one 200 days old and one a day old. It then calls
 * the purge once directly, not through its schedule, and checks that only the old event is
 * deleted.
 */
package com.calvitra.llmusage.store;

import static com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT;
import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.IntegrationTest;

import java.time.OffsetDateTime;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The scheduled purge removes usage events past the retention window and keeps the rest. */
class LlmUsageRetentionServiceTest extends IntegrationTest {

    @Autowired
    LlmUsageRetentionService retention;

    /**
     * Inserts one complete usage event row with fixed token counts, outcome and coverage, varying
     * only its time. Each call draws fresh random event and round ids, so repeated calls don't
     * clash on ids.
     */
    private UUID event(OffsetDateTime occurredAt) {
        UUID id = UUID.randomUUID();
        dsl.insertInto(LLM_USAGE_EVENT)
                .set(LLM_USAGE_EVENT.EVENT_ID, id)
                .set(LLM_USAGE_EVENT.ROUND_ID, UUID.randomUUID())
                .set(LLM_USAGE_EVENT.ATTEMPT_ORDINAL, 1)
                .set(LLM_USAGE_EVENT.OCCURRED_AT, occurredAt)
                .set(LLM_USAGE_EVENT.SOURCE, "SYSTEM")
                .set(LLM_USAGE_EVENT.FEATURE, "VISI_CHAT")
                .set(LLM_USAGE_EVENT.PROVIDER, "OPENAI")
                .set(LLM_USAGE_EVENT.PROMPT_TOKENS, 10L)
                .set(LLM_USAGE_EVENT.COMPLETION_TOKENS, 5L)
                .set(LLM_USAGE_EVENT.STREAMED, false)
                .set(LLM_USAGE_EVENT.OUTCOME, "OK")
                .set(LLM_USAGE_EVENT.DISPATCH, "RESPONSE_RECEIVED")
                .set(LLM_USAGE_EVENT.COVERAGE, "COMPLETE")
                .execute();
        return id;
    }

    @Test
    void eventsOlderThanTheRetentionWindowArePurged() {
        // The test relies on the service's retention window lying between 1 and 200 days, so one
        // event is on each side of it.
        UUID old = event(OffsetDateTime.now().minusDays(200));
        UUID recent = event(OffsetDateTime.now().minusDays(1));

        retention.purgeExpiredEvents();

        assertThat(dsl.fetchExists(LLM_USAGE_EVENT, LLM_USAGE_EVENT.EVENT_ID.eq(old))).isFalse();
        assertThat(dsl.fetchExists(LLM_USAGE_EVENT, LLM_USAGE_EVENT.EVENT_ID.eq(recent))).isTrue();
    }
}
