/*
 * Maps one row of llm_model_capability, keyed by the pair of provider and model strings. In the
 * shown slots it carries only the key and two audit columns: who updated the row and when.
 * Accessors use slot indexes 0 to 3, and inherited change tracking decides which columns a store
 * writes.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.LlmModelCapability;

import java.time.OffsetDateTime;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * Configured model capability entry per (provider, model).
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class LlmModelCapabilityRecord extends UpdatableRecordImpl<LlmModelCapabilityRecord> {

    // Records are Serializable, and this fixes the stream version for the class.
    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>llm_model_capability.provider</code>.
     */
    public void setProvider(String value) {
        set(0, value);
    }

    /**
     * Getter for <code>llm_model_capability.provider</code>.
     */
    public String getProvider() {
        // Provider is the first half of the composite key. It must stay at slot 0, which key()
        // relies on.
        return (String) get(0);
    }

    /**
     * Setter for <code>llm_model_capability.model</code>.
     */
    public void setModel(String value) {
        set(1, value);
    }

    /**
     * Getter for <code>llm_model_capability.model</code>.
     */
    public String getModel() {
        return (String) get(1);
    }

    /**
     * Setter for <code>llm_model_capability.updated_by</code>.
     */
    public void setUpdatedBy(String value) {
        set(2, value);
    }

    /**
     * Getter for <code>llm_model_capability.updated_by</code>.
     */
    public String getUpdatedBy() {
        // Returns the updater name, or null when the slot was never set.
        return (String) get(2);
    }

    /**
     * Setter for <code>llm_model_capability.last_updated</code>.
     */
    public void setLastUpdated(OffsetDateTime value) {
        set(3, value);
    }

    /**
     * Getter for <code>llm_model_capability.last_updated</code>.
     */
    public OffsetDateTime getLastUpdated() {
        // Returns the last update timestamp with its offset as held in the slot. No zone
        // conversion happens here.
        return (OffsetDateTime) get(3);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record2<String, String> key() {
        // Returns provider and model in that order. A row ("p", "m") gives value1() "p" and
        // value2() "m". The cast fails if the table key is not exactly these two columns.
        return (Record2) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached LlmModelCapabilityRecord
     */
    public LlmModelCapabilityRecord() {
        super(LlmModelCapability.LLM_MODEL_CAPABILITY);
    }

    /**
     * Create a detached, initialised LlmModelCapabilityRecord
     */
    public LlmModelCapabilityRecord(String provider, String model, String updatedBy, OffsetDateTime lastUpdated) {
        super(LlmModelCapability.LLM_MODEL_CAPABILITY);

        setProvider(provider);
        setModel(model);
        setUpdatedBy(updatedBy);
        setLastUpdated(lastUpdated);
        // Clears the changed flags the four setters raised on null slots of NOT NULL columns, so
        // an insert does not send explicit nulls to them.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised LlmModelCapabilityRecord
     */
    public LlmModelCapabilityRecord(com.calvitra.documentstore.db.tables.pojos.LlmModelCapability value) {
        super(LlmModelCapability.LLM_MODEL_CAPABILITY);

        // A null POJO leaves all four slots null and skips the flag reset.
        if (value != null) {
            setProvider(value.getProvider());
            setModel(value.getModel());
            setUpdatedBy(value.getUpdatedBy());
            setLastUpdated(value.getLastUpdated());
            resetChangedOnNotNull();
        }
    }
}
