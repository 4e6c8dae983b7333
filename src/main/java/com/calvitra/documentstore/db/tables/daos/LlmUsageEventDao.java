/*
 * Gives typed read access to the llm_usage_event table by extending jOOQ's DAOImpl, which turns
 * each call into a SELECT on that table and maps every result row into an LlmUsageEvent POJO. Each
 * column gets a pair of finders: one filters by an inclusive range and one by a list of exact
 * values. Both hand the table's field constant to the matching base-class method. The id and
 * event_id columns also get single-row lookups, in a nullable and an Optional form. No state lives
 * here beyond what DAOImpl holds, chiefly the jOOQ Configuration, which must be present before any
 * finder runs.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.LlmUsageEvent;
import com.calvitra.documentstore.db.tables.records.LlmUsageEventRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * These suppressions only silence compiler warnings for the class and change nothing at runtime,
 * so they need no change when finders are added.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class LlmUsageEventDao extends DAOImpl<LlmUsageEventRecord, LlmUsageEvent, Long> {

    /**
     * Create a new LlmUsageEventDao without any configuration
     */
    public LlmUsageEventDao() {
        // Binds the DAO to the table constant and the POJO class with no Configuration. DAOImpl's
        // setConfiguration has to be called before the first query, because the configuration
        // supplies the database connection and SQL dialect.
        super(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT, LlmUsageEvent.class);
    }

    /**
     * Create a new LlmUsageEventDao with an attached configuration
     */
    public LlmUsageEventDao(Configuration configuration) {
        // The DAO is ready to query as soon as it is built; the table constant and POJO class
        // passed here are the same as in the no-argument form.
        super(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT, LlmUsageEvent.class, configuration);
    }

    @Override
    public Long getId(LlmUsageEvent object) {
        // DAOImpl calls this when it needs a POJO's primary key, for instance when rows are passed
        // in as POJOs rather than as ids. It returns whatever the POJO holds, so a POJO whose id
        // was never set yields null.
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmUsageEvent> fetchRangeOfId(Long lowerInclusive, Long upperInclusive) {
        // Both bounds are inclusive and compared by the database: fetchRangeOfId(5L, 7L) returns
        // the rows with id 5, 6 and 7. fetchRangeOfId(7L, 5L) returns an empty list because SQL
        // BETWEEN does not swap reversed bounds. No ORDER BY is added, so the list comes back in
        // whatever order the database yields.
        return fetchRange(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<LlmUsageEvent> fetchById(Long... values) {
        // Each argument adds one accepted value, so fetchById(3L, 9L) returns at most the rows
        // with id 3 and 9. Ids with no row are silently skipped rather than reported, and a null
        // among the arguments matches no row because SQL IN never equals NULL.
        return fetch(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public LlmUsageEvent fetchOneById(Long value) {
        // Returns null when no row has this id; if the query ever matched more than one row,
        // jOOQ's fetchOne would throw TooManyRowsException instead of picking one.
        return fetchOne(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<LlmUsageEvent> fetchOptionalById(Long value) {
        // Same query as fetchOneById, but an absent row comes back as Optional.empty() instead of
        // null, which keeps callers from dereferencing a missing event.
        return fetchOptional(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.ID, value);
    }

    /**
     * Fetch records that have <code>event_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmUsageEvent> fetchRangeOfEventId(UUID lowerInclusive, UUID upperInclusive) {
        // The range follows the database's ordering of UUIDs, which need not agree with Java's
        // UUID.compareTo. Bounds chosen by sorting UUIDs in Java can therefore select a different
        // set of rows than expected.
        return fetchRange(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.EVENT_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>event_id IN (values)</code>
     */
    public List<LlmUsageEvent> fetchByEventId(UUID... values) {
        return fetch(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.EVENT_ID, values);
    }

    /**
     * Fetch a unique record that has <code>event_id = value</code>
     */
    public LlmUsageEvent fetchOneByEventId(UUID value) {
        // As a single-row lookup this relies on event_id being unique in the table. If two rows
        // shared an event_id, jOOQ's fetchOne would throw TooManyRowsException, whereas
        // fetchByEventId would return both.
        return fetchOne(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.EVENT_ID, value);
    }

    /**
     * Fetch a unique record that has <code>event_id = value</code>
     */
    public Optional<LlmUsageEvent> fetchOptionalByEventId(UUID value) {
        return fetchOptional(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.EVENT_ID, value);
    }

    /**
     * Fetch records that have <code>round_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmUsageEvent> fetchRangeOfRoundId(UUID lowerInclusive, UUID upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.ROUND_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>round_id IN (values)</code>
     */
    public List<LlmUsageEvent> fetchByRoundId(UUID... values) {
        // A round id is looked up as a list rather than a single row, so several events may share
        // one. The rows come back in no set order, and a caller that wants them by attempt must
        // sort on attempt_ordinal itself.
        return fetch(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.ROUND_ID, values);
    }

    /**
     * Fetch records that have <code>attempt_ordinal BETWEEN lowerInclusive
     * AND upperInclusive</code>
     */
    public List<LlmUsageEvent> fetchRangeOfAttemptOrdinal(Integer lowerInclusive, Integer upperInclusive) {
        // fetchRangeOfAttemptOrdinal(2, 4) matches ordinals 2, 3 and 4 across every round, since
        // no round_id filter is applied.
        return fetchRange(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.ATTEMPT_ORDINAL, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>attempt_ordinal IN (values)</code>
     */
    public List<LlmUsageEvent> fetchByAttemptOrdinal(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.ATTEMPT_ORDINAL, values);
    }

    /**
     * Fetch records that have <code>occurred_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmUsageEvent> fetchRangeOfOccurredAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // Both ends are inclusive, so passing midnight and the following midnight as bounds also
        // returns events stamped exactly at the second midnight. Those same events come back again
        // when the next day is queried the same way.
        return fetchRange(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.OCCURRED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>occurred_at IN (values)</code>
     */
    public List<LlmUsageEvent> fetchByOccurredAt(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.OCCURRED_AT, values);
    }

    /**
     * Fetch records that have <code>workspace_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmUsageEvent> fetchRangeOfWorkspaceId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.WORKSPACE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>workspace_id IN (values)</code>
     */
    public List<LlmUsageEvent> fetchByWorkspaceId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.WORKSPACE_ID, values);
    }

    /**
     * Fetch records that have <code>username BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmUsageEvent> fetchRangeOfUsername(String lowerInclusive, String upperInclusive) {
        // String bounds compare under the database collation and both are inclusive, so
        // fetchRangeOfUsername("a", "m") includes a username of exactly "m" but not "max", which
        // sorts after "m".
        return fetchRange(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.USERNAME, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>username IN (values)</code>
     */
    public List<LlmUsageEvent> fetchByUsername(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.USERNAME, values);
    }

    /**
     * Fetch records that have <code>source BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmUsageEvent> fetchRangeOfSource(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.SOURCE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>source IN (values)</code>
     */
    public List<LlmUsageEvent> fetchBySource(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.SOURCE, values);
    }

    /**
     * Fetch records that have <code>feature BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmUsageEvent> fetchRangeOfFeature(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.FEATURE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>feature IN (values)</code>
     */
    public List<LlmUsageEvent> fetchByFeature(String... values) {
        // Values go to the database exactly as passed, with no case folding or trimming applied
        // before the query, so matching depends on the stored text and the column's collation.
        return fetch(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.FEATURE, values);
    }

    /**
     * Fetch records that have <code>sub_feature BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmUsageEvent> fetchRangeOfSubFeature(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.SUB_FEATURE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>sub_feature IN (values)</code>
     */
    public List<LlmUsageEvent> fetchBySubFeature(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.SUB_FEATURE, values);
    }

    /**
     * Fetch records that have <code>provider BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmUsageEvent> fetchRangeOfProvider(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.PROVIDER, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>provider IN (values)</code>
     */
    public List<LlmUsageEvent> fetchByProvider(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.PROVIDER, values);
    }

    /**
     * Fetch records that have <code>model BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmUsageEvent> fetchRangeOfModel(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.MODEL, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>model IN (values)</code>
     */
    public List<LlmUsageEvent> fetchByModel(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.MODEL, values);
    }

    /**
     * Fetch records that have <code>connection_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmUsageEvent> fetchRangeOfConnectionId(Long lowerInclusive, Long upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.CONNECTION_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>connection_id IN (values)</code>
     */
    public List<LlmUsageEvent> fetchByConnectionId(Long... values) {
        // fetchByConnectionId(4L) returns every event recorded against connection 4, in no set
        // order. An empty argument list produces an empty result rather than all rows.
        return fetch(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.CONNECTION_ID, values);
    }

    /**
     * Fetch records that have <code>prompt_tokens BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmUsageEvent> fetchRangeOfPromptTokens(Long lowerInclusive, Long upperInclusive) {
        // fetchRangeOfPromptTokens(1000L, 5000L) selects events whose prompt token count lies
        // between 1000 and 5000 inclusive. Rows with a null count fall outside every range, since
        // SQL BETWEEN is not true for NULL.
        return fetchRange(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.PROMPT_TOKENS, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>prompt_tokens IN (values)</code>
     */
    public List<LlmUsageEvent> fetchByPromptTokens(Long... values) {
        return fetch(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.PROMPT_TOKENS, values);
    }

    /**
     * Fetch records that have <code>completion_tokens BETWEEN lowerInclusive
     * AND upperInclusive</code>
     */
    public List<LlmUsageEvent> fetchRangeOfCompletionTokens(Long lowerInclusive, Long upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.COMPLETION_TOKENS, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>completion_tokens IN (values)</code>
     */
    public List<LlmUsageEvent> fetchByCompletionTokens(Long... values) {
        return fetch(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.COMPLETION_TOKENS, values);
    }

    /**
     * Fetch records that have <code>cache_read_input_tokens BETWEEN
     * lowerInclusive AND upperInclusive</code>
     */
    public List<LlmUsageEvent> fetchRangeOfCacheReadInputTokens(Long lowerInclusive, Long upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.CACHE_READ_INPUT_TOKENS, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>cache_read_input_tokens IN (values)</code>
     */
    public List<LlmUsageEvent> fetchByCacheReadInputTokens(Long... values) {
        return fetch(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.CACHE_READ_INPUT_TOKENS, values);
    }

    /**
     * Fetch records that have <code>cache_write_input_tokens BETWEEN
     * lowerInclusive AND upperInclusive</code>
     */
    public List<LlmUsageEvent> fetchRangeOfCacheWriteInputTokens(Long lowerInclusive, Long upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.CACHE_WRITE_INPUT_TOKENS, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>cache_write_input_tokens IN (values)</code>
     */
    public List<LlmUsageEvent> fetchByCacheWriteInputTokens(Long... values) {
        return fetch(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.CACHE_WRITE_INPUT_TOKENS, values);
    }

    /**
     * Fetch records that have <code>streamed BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmUsageEvent> fetchRangeOfStreamed(Boolean lowerInclusive, Boolean upperInclusive) {
        // With Boolean bounds, fetchRangeOfStreamed(false, true) matches every row whose streamed
        // value is set, as false sorts before true, while rows with a null streamed value are left
        // out. fetchRangeOfStreamed(true, false) matches nothing.
        return fetchRange(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.STREAMED, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>streamed IN (values)</code>
     */
    public List<LlmUsageEvent> fetchByStreamed(Boolean... values) {
        return fetch(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.STREAMED, values);
    }

    /**
     * Fetch records that have <code>outcome BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmUsageEvent> fetchRangeOfOutcome(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.OUTCOME, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>outcome IN (values)</code>
     */
    public List<LlmUsageEvent> fetchByOutcome(String... values) {
        // Outcome is a plain string at this level, so nothing here checks that the passed values
        // are ones the table actually holds; an unknown value just yields an empty list.
        return fetch(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.OUTCOME, values);
    }

    /**
     * Fetch records that have <code>dispatch BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmUsageEvent> fetchRangeOfDispatch(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.DISPATCH, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>dispatch IN (values)</code>
     */
    public List<LlmUsageEvent> fetchByDispatch(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.DISPATCH, values);
    }

    /**
     * Fetch records that have <code>coverage BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<LlmUsageEvent> fetchRangeOfCoverage(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.COVERAGE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>coverage IN (values)</code>
     */
    public List<LlmUsageEvent> fetchByCoverage(String... values) {
        // Coverage, like every string column here, is matched by exact value in this IN form and
        // by collation order in the BETWEEN form above.
        return fetch(com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT.COVERAGE, values);
    }
}
