/*
 * Maps one row of llm_usage_event: a record of a single LLM call attempt. It carries identifiers,
 * the workspace and user, the feature and sub-feature, the provider, model and connection, four
 * token counts, a streamed flag, and the outcome, dispatch and coverage strings. The 21 columns
 * sit in slots 0 to 20, read and written by index. The primary key is only the Long id. event_id
 * and round_id are ordinary columns as far as key() is concerned. Inherited change tracking
 * decides which slots a store writes.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.LlmUsageEvent;

import java.time.OffsetDateTime;
import java.util.UUID;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * A usage-attribution event for an LLM call attempt.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class LlmUsageEventRecord extends UpdatableRecordImpl<LlmUsageEventRecord> {

    // Records are Serializable, and this fixes the stream version for the class.
    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>llm_usage_event.id</code>.
     */
    public void setId(Long value) {
        set(0, value);
    }

    /**
     * Getter for <code>llm_usage_event.id</code>.
     */
    public Long getId() {
        // Slot 0, the Long id, is the only primary key column. Every index below must match the
        // table's column order, or values land in the wrong column.
        return (Long) get(0);
    }

    /**
     * Setter for <code>llm_usage_event.event_id</code>.
     */
    public void setEventId(UUID value) {
        set(1, value);
    }

    /**
     * Getter for <code>llm_usage_event.event_id</code>.
     */
    public UUID getEventId() {
        // Returns the event UUID, or null when unset. This record does not generate one.
        return (UUID) get(1);
    }

    /**
     * Setter for <code>llm_usage_event.round_id</code>.
     */
    public void setRoundId(UUID value) {
        set(2, value);
    }

    /**
     * Getter for <code>llm_usage_event.round_id</code>.
     */
    public UUID getRoundId() {
        // Returns the round UUID. The same value may appear on several rows, since it is not part
        // of the key.
        return (UUID) get(2);
    }

    /**
     * Setter for <code>llm_usage_event.attempt_ordinal</code>.
     */
    public void setAttemptOrdinal(Integer value) {
        set(3, value);
    }

    /**
     * Getter for <code>llm_usage_event.attempt_ordinal</code>.
     */
    public Integer getAttemptOrdinal() {
        // Returns the boxed attempt number, or null when unset. No range is checked here.
        return (Integer) get(3);
    }

    /**
     * Setter for <code>llm_usage_event.occurred_at</code>.
     */
    public void setOccurredAt(OffsetDateTime value) {
        set(4, value);
    }

    /**
     * Getter for <code>llm_usage_event.occurred_at</code>.
     */
    public OffsetDateTime getOccurredAt() {
        // Returns the timestamp with its offset as held. No zone conversion is applied.
        return (OffsetDateTime) get(4);
    }

    /**
     * Setter for <code>llm_usage_event.workspace_id</code>.
     */
    public void setWorkspaceId(Integer value) {
        set(5, value);
    }

    /**
     * Getter for <code>llm_usage_event.workspace_id</code>.
     */
    public Integer getWorkspaceId() {
        // Workspace id is a boxed Integer. Unboxing it without a null check throws when the slot
        // is unset.
        return (Integer) get(5);
    }

    /**
     * Setter for <code>llm_usage_event.username</code>.
     */
    public void setUsername(String value) {
        set(6, value);
    }

    /**
     * Getter for <code>llm_usage_event.username</code>.
     */
    public String getUsername() {
        return (String) get(6);
    }

    /**
     * Setter for <code>llm_usage_event.source</code>.
     */
    public void setSource(String value) {
        set(7, value);
    }

    /**
     * Getter for <code>llm_usage_event.source</code>.
     */
    public String getSource() {
        return (String) get(7);
    }

    /**
     * Setter for <code>llm_usage_event.feature</code>.
     */
    public void setFeature(String value) {
        set(8, value);
    }

    /**
     * Getter for <code>llm_usage_event.feature</code>.
     */
    public String getFeature() {
        return (String) get(8);
    }

    /**
     * Setter for <code>llm_usage_event.sub_feature</code>.
     */
    public void setSubFeature(String value) {
        set(9, value);
    }

    /**
     * Getter for <code>llm_usage_event.sub_feature</code>.
     */
    public String getSubFeature() {
        return (String) get(9);
    }

    /**
     * Setter for <code>llm_usage_event.provider</code>.
     */
    public void setProvider(String value) {
        set(10, value);
    }

    /**
     * Getter for <code>llm_usage_event.provider</code>.
     */
    public String getProvider() {
        return (String) get(10);
    }

    /**
     * Setter for <code>llm_usage_event.model</code>.
     */
    public void setModel(String value) {
        set(11, value);
    }

    /**
     * Getter for <code>llm_usage_event.model</code>.
     */
    public String getModel() {
        return (String) get(11);
    }

    /**
     * Setter for <code>llm_usage_event.connection_id</code>.
     */
    public void setConnectionId(Long value) {
        set(12, value);
    }

    /**
     * Getter for <code>llm_usage_event.connection_id</code>.
     */
    public Long getConnectionId() {
        // Returns the connection id, which shares the Long type used by
        // llm_feature_assignment.connection_id. Null means no value was set.
        return (Long) get(12);
    }

    /**
     * Setter for <code>llm_usage_event.prompt_tokens</code>.
     */
    public void setPromptTokens(Long value) {
        set(13, value);
    }

    /**
     * Getter for <code>llm_usage_event.prompt_tokens</code>.
     */
    public Long getPromptTokens() {
        // Token counts are boxed Long, so null (no value) is distinct from 0 (zero tokens). Sums
        // over these getters must handle null.
        return (Long) get(13);
    }

    /**
     * Setter for <code>llm_usage_event.completion_tokens</code>.
     */
    public void setCompletionTokens(Long value) {
        set(14, value);
    }

    /**
     * Getter for <code>llm_usage_event.completion_tokens</code>.
     */
    public Long getCompletionTokens() {
        return (Long) get(14);
    }

    /**
     * Setter for <code>llm_usage_event.cache_read_input_tokens</code>.
     */
    public void setCacheReadInputTokens(Long value) {
        set(15, value);
    }

    /**
     * Getter for <code>llm_usage_event.cache_read_input_tokens</code>.
     */
    public Long getCacheReadInputTokens() {
        // Cache read and cache write counts are held separately from prompt_tokens. This record
        // never combines them.
        return (Long) get(15);
    }

    /**
     * Setter for <code>llm_usage_event.cache_write_input_tokens</code>.
     */
    public void setCacheWriteInputTokens(Long value) {
        set(16, value);
    }

    /**
     * Getter for <code>llm_usage_event.cache_write_input_tokens</code>.
     */
    public Long getCacheWriteInputTokens() {
        return (Long) get(16);
    }

    /**
     * Setter for <code>llm_usage_event.streamed</code>.
     */
    public void setStreamed(Boolean value) {
        set(17, value);
    }

    /**
     * Getter for <code>llm_usage_event.streamed</code>.
     */
    public Boolean getStreamed() {
        // A boxed Boolean, so it is null rather than false until set.
        return (Boolean) get(17);
    }

    /**
     * Setter for <code>llm_usage_event.outcome</code>.
     */
    public void setOutcome(String value) {
        set(18, value);
    }

    /**
     * Getter for <code>llm_usage_event.outcome</code>.
     */
    public String getOutcome() {
        // Outcome, dispatch and coverage are stored as free strings. This record checks none of
        // their values.
        return (String) get(18);
    }

    /**
     * Setter for <code>llm_usage_event.dispatch</code>.
     */
    public void setDispatch(String value) {
        set(19, value);
    }

    /**
     * Getter for <code>llm_usage_event.dispatch</code>.
     */
    public String getDispatch() {
        return (String) get(19);
    }

    /**
     * Setter for <code>llm_usage_event.coverage</code>.
     */
    public void setCoverage(String value) {
        set(20, value);
    }

    /**
     * Getter for <code>llm_usage_event.coverage</code>.
     */
    public String getCoverage() {
        return (String) get(20);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Long> key() {
        // Narrows the key to the Long id. A row with id 7 gives key().value1() of 7, whatever its
        // event_id holds.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached LlmUsageEventRecord
     */
    public LlmUsageEventRecord() {
        // All 21 slots start null with no changed flags, and nothing is bound to a database
        // connection.
        super(LlmUsageEvent.LLM_USAGE_EVENT);
    }

    /**
     * Create a detached, initialised LlmUsageEventRecord
     */
    public LlmUsageEventRecord(Long id, UUID eventId, UUID roundId, Integer attemptOrdinal, OffsetDateTime occurredAt, Integer workspaceId, String username, String source, String feature, String subFeature, String provider, String model, Long connectionId, Long promptTokens, Long completionTokens, Long cacheReadInputTokens, Long cacheWriteInputTokens, Boolean streamed, String outcome, String dispatch, String coverage) {
        // Arguments follow slot order exactly. Adding a column means extending both this list and
        // the matching setters, or later parameters shift onto the wrong columns.
        super(LlmUsageEvent.LLM_USAGE_EVENT);

        setId(id);
        setEventId(eventId);
        setRoundId(roundId);
        setAttemptOrdinal(attemptOrdinal);
        setOccurredAt(occurredAt);
        setWorkspaceId(workspaceId);
        setUsername(username);
        setSource(source);
        setFeature(feature);
        setSubFeature(subFeature);
        setProvider(provider);
        setModel(model);
        setConnectionId(connectionId);
        setPromptTokens(promptTokens);
        setCompletionTokens(completionTokens);
        setCacheReadInputTokens(cacheReadInputTokens);
        setCacheWriteInputTokens(cacheWriteInputTokens);
        setStreamed(streamed);
        setOutcome(outcome);
        setDispatch(dispatch);
        setCoverage(coverage);
        // Must follow all 21 setters. It clears the changed flags on null slots of NOT NULL
        // columns, so passing id as null lets an insert leave the id to the database.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised LlmUsageEventRecord
     */
    public LlmUsageEventRecord(com.calvitra.documentstore.db.tables.pojos.LlmUsageEvent value) {
        super(LlmUsageEvent.LLM_USAGE_EVENT);

        // A null POJO leaves an empty record with no flags reset.
        if (value != null) {
            setId(value.getId());
            setEventId(value.getEventId());
            setRoundId(value.getRoundId());
            setAttemptOrdinal(value.getAttemptOrdinal());
            setOccurredAt(value.getOccurredAt());
            setWorkspaceId(value.getWorkspaceId());
            setUsername(value.getUsername());
            setSource(value.getSource());
            setFeature(value.getFeature());
            setSubFeature(value.getSubFeature());
            setProvider(value.getProvider());
            setModel(value.getModel());
            setConnectionId(value.getConnectionId());
            setPromptTokens(value.getPromptTokens());
            setCompletionTokens(value.getCompletionTokens());
            setCacheReadInputTokens(value.getCacheReadInputTokens());
            setCacheWriteInputTokens(value.getCacheWriteInputTokens());
            setStreamed(value.getStreamed());
            setOutcome(value.getOutcome());
            setDispatch(value.getDispatch());
            setCoverage(value.getCoverage());
            resetChangedOnNotNull();
        }
    }
}
