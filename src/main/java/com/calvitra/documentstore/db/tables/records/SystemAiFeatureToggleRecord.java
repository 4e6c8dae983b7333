/*
 * Holds one row of SYSTEM_AI_FEATURE_TOGGLE as a mutable jOOQ record with a one-column primary
 * key, so it can be loaded, edited and written back by key. Each accessor reads or writes a fixed
 * field position, from 0 for feature to 3 for updatedBy. Each setter also marks its field changed,
 * which decides the columns a later store or update sends. Records built here start detached and
 * must be attached to a configuration before they can reach the database.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.SystemAiFeatureToggle;

import java.time.LocalDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class SystemAiFeatureToggleRecord extends UpdatableRecordImpl<SystemAiFeatureToggleRecord> {

    private static final long serialVersionUID = 1L;

    public void setFeature(String value) {
        set(0, value);
    }

    public String getFeature() {
        return (String) get(0);
    }

    public void setEnabled(Boolean value) {
        set(1, value);
    }

    public Boolean getEnabled() {
        // Returns null when the field is unset or the column held null, so unboxing it straight
        // into a boolean test throws.
        return (Boolean) get(1);
    }

    public void setUpdatedAt(LocalDateTime value) {
        set(2, value);
    }

    public LocalDateTime getUpdatedAt() {
        return (LocalDateTime) get(2);
    }

    public void setUpdatedBy(String value) {
        set(3, value);
    }

    public String getUpdatedBy() {
        return (String) get(3);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<String> key() {
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached SystemAiFeatureToggleRecord
     */
    public SystemAiFeatureToggleRecord() {
        super(SystemAiFeatureToggle.SYSTEM_AI_FEATURE_TOGGLE);
    }

    /**
     * Create a detached, initialised SystemAiFeatureToggleRecord
     */
    public SystemAiFeatureToggleRecord(String feature, Boolean enabled, LocalDateTime updatedAt, String updatedBy) {
        super(SystemAiFeatureToggle.SYSTEM_AI_FEATURE_TOGGLE);

        setFeature(feature);
        setEnabled(enabled);
        setUpdatedAt(updatedAt);
        setUpdatedBy(updatedBy);
        // Runs after every setter, because the setters mark all four fields changed. It then
        // clears the flag on null fields whose columns are NOT NULL, so an insert leaves those
        // columns to database defaults.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised SystemAiFeatureToggleRecord
     */
    public SystemAiFeatureToggleRecord(com.calvitra.documentstore.db.tables.pojos.SystemAiFeatureToggle value) {
        super(SystemAiFeatureToggle.SYSTEM_AI_FEATURE_TOGGLE);

        if (value != null) {
            setFeature(value.getFeature());
            setEnabled(value.getEnabled());
            setUpdatedAt(value.getUpdatedAt());
            setUpdatedBy(value.getUpdatedBy());
            resetChangedOnNotNull();
        }
    }
}
