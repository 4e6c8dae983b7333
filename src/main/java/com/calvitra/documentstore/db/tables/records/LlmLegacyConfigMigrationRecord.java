/*
 * Maps one row of llm_legacy_config_migration: a Short id, a completion timestamp and an outcome
 * string. The id alone is the primary key. The three slots are read and written by index, and
 * inherited change tracking decides which of them a store writes.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.LlmLegacyConfigMigration;

import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * Marker recording completion and outcome of the legacy LLM config migration.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class LlmLegacyConfigMigrationRecord extends UpdatableRecordImpl<LlmLegacyConfigMigrationRecord> {

    // Records are Serializable, and this fixes the stream version for the class.
    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>llm_legacy_config_migration.id</code>.
     */
    public void setId(Short value) {
        set(0, value);
    }

    /**
     * Getter for <code>llm_legacy_config_migration.id</code>.
     */
    public Short getId() {
        // The id is a boxed Short, so only values from -32768 to 32767 fit, and null means the
        // slot is unset.
        return (Short) get(0);
    }

    /**
     * Setter for <code>llm_legacy_config_migration.completed_at</code>.
     */
    public void setCompletedAt(OffsetDateTime value) {
        set(1, value);
    }

    /**
     * Getter for <code>llm_legacy_config_migration.completed_at</code>.
     */
    public OffsetDateTime getCompletedAt() {
        return (OffsetDateTime) get(1);
    }

    /**
     * Setter for <code>llm_legacy_config_migration.outcome</code>.
     */
    public void setOutcome(String value) {
        set(2, value);
    }

    /**
     * Getter for <code>llm_legacy_config_migration.outcome</code>.
     */
    public String getOutcome() {
        // Returns the outcome text as stored. This record applies no check to its content.
        return (String) get(2);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Short> key() {
        // The key is the single Short id. A record with id 1 gives key().value1() equal to (short)
        // 1.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached LlmLegacyConfigMigrationRecord
     */
    public LlmLegacyConfigMigrationRecord() {
        super(LlmLegacyConfigMigration.LLM_LEGACY_CONFIG_MIGRATION);
    }

    /**
     * Create a detached, initialised LlmLegacyConfigMigrationRecord
     */
    public LlmLegacyConfigMigrationRecord(Short id, OffsetDateTime completedAt, String outcome) {
        super(LlmLegacyConfigMigration.LLM_LEGACY_CONFIG_MIGRATION);

        setId(id);
        setCompletedAt(completedAt);
        setOutcome(outcome);
        // Clears the changed flags the three setters raised on null slots of NOT NULL columns, so
        // an insert leaves those to database defaults.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised LlmLegacyConfigMigrationRecord
     */
    public LlmLegacyConfigMigrationRecord(com.calvitra.documentstore.db.tables.pojos.LlmLegacyConfigMigration value) {
        super(LlmLegacyConfigMigration.LLM_LEGACY_CONFIG_MIGRATION);

        // A null POJO gives an empty, unchanged record, the same as the no-argument constructor.
        if (value != null) {
            setId(value.getId());
            setCompletedAt(value.getCompletedAt());
            setOutcome(value.getOutcome());
            resetChangedOnNotNull();
        }
    }
}
