/*
 * Maps one row of llm_flow_setting: a maximum output token count stored per provider, model and
 * flow name, plus who last updated it and when. The three text columns together form the primary
 * key, returned by key() in slot order. Accessors use fixed slot indexes 0 to 5, and the inherited
 * change tracking decides which columns a store writes.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.LlmFlowSetting;

import java.time.OffsetDateTime;

import org.jooq.Record3;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * Maximum output tokens per (provider, model, flow).
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class LlmFlowSettingRecord extends UpdatableRecordImpl<LlmFlowSettingRecord> {

    // Records are Serializable, and this fixes the stream version for the class.
    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>llm_flow_setting.provider</code>.
     */
    public void setProvider(String value) {
        set(0, value);
    }

    /**
     * Getter for <code>llm_flow_setting.provider</code>.
     */
    public String getProvider() {
        return (String) get(0);
    }

    /**
     * Setter for <code>llm_flow_setting.model</code>.
     */
    public void setModel(String value) {
        set(1, value);
    }

    /**
     * Getter for <code>llm_flow_setting.model</code>.
     */
    public String getModel() {
        return (String) get(1);
    }

    /**
     * Setter for <code>llm_flow_setting.flow_name</code>.
     */
    public void setFlowName(String value) {
        set(2, value);
    }

    /**
     * Getter for <code>llm_flow_setting.flow_name</code>.
     */
    public String getFlowName() {
        return (String) get(2);
    }

    /**
     * Setter for <code>llm_flow_setting.max_output_tokens</code>.
     */
    public void setMaxOutputTokens(Integer value) {
        set(3, value);
    }

    /**
     * Getter for <code>llm_flow_setting.max_output_tokens</code>.
     */
    public Integer getMaxOutputTokens() {
        // Returns the boxed token limit, or null when unset. Callers unboxing it to int must check
        // for null first.
        return (Integer) get(3);
    }

    /**
     * Setter for <code>llm_flow_setting.updated_by</code>.
     */
    public void setUpdatedBy(String value) {
        set(4, value);
    }

    /**
     * Getter for <code>llm_flow_setting.updated_by</code>.
     */
    public String getUpdatedBy() {
        return (String) get(4);
    }

    /**
     * Setter for <code>llm_flow_setting.last_updated</code>.
     */
    public void setLastUpdated(OffsetDateTime value) {
        set(5, value);
    }

    /**
     * Getter for <code>llm_flow_setting.last_updated</code>.
     */
    public OffsetDateTime getLastUpdated() {
        return (OffsetDateTime) get(5);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record3<String, String, String> key() {
        // The composite key comes back in slot order. A row for provider "p", model "m" and flow
        // "f" yields a Record3 whose value1() to value3() are "p", "m" and "f". The cast relies on
        // the table key being exactly these three columns in this order.
        return (Record3) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached LlmFlowSettingRecord
     */
    public LlmFlowSettingRecord() {
        super(LlmFlowSetting.LLM_FLOW_SETTING);
    }

    /**
     * Create a detached, initialised LlmFlowSettingRecord
     */
    public LlmFlowSettingRecord(String provider, String model, String flowName, Integer maxOutputTokens, String updatedBy, OffsetDateTime lastUpdated) {
        super(LlmFlowSetting.LLM_FLOW_SETTING);

        setProvider(provider);
        setModel(model);
        setFlowName(flowName);
        setMaxOutputTokens(maxOutputTokens);
        setUpdatedBy(updatedBy);
        setLastUpdated(lastUpdated);
        // Runs after the six setters have raised their changed flags. It clears the flags on null
        // slots whose columns are NOT NULL, so an insert does not send explicit nulls to them.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised LlmFlowSettingRecord
     */
    public LlmFlowSettingRecord(com.calvitra.documentstore.db.tables.pojos.LlmFlowSetting value) {
        super(LlmFlowSetting.LLM_FLOW_SETTING);

        // With a null POJO the record stays empty, and no changed flags are raised or reset.
        if (value != null) {
            setProvider(value.getProvider());
            setModel(value.getModel());
            setFlowName(value.getFlowName());
            setMaxOutputTokens(value.getMaxOutputTokens());
            setUpdatedBy(value.getUpdatedBy());
            setLastUpdated(value.getLastUpdated());
            resetChangedOnNotNull();
        }
    }
}
