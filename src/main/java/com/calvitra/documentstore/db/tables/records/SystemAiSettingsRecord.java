/*
 * Holds one row of SYSTEM_AI_SETTINGS as an updatable jOOQ record keyed by its Long id. The row
 * carries a framework name, enabled and streaming flags, a ragEnabled flag, two JSONB settings
 * blobs, audit stamps, a workspace id and a feature name. Accessors map onto fixed field positions
 * 0 to 12, and each setter marks its field changed, so a later store or update writes only touched
 * columns. The three constructors give an empty record, one filled from thirteen arguments, or one
 * copied from the matching POJO, and all three are detached until attached to a configuration.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.SystemAiSettings;

import java.time.LocalDateTime;

import org.jooq.JSONB;
import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class SystemAiSettingsRecord extends UpdatableRecordImpl<SystemAiSettingsRecord> {

    private static final long serialVersionUID = 1L;

    public void setId(Long value) {
        set(0, value);
    }

    public Long getId() {
        return (Long) get(0);
    }

    public void setFramework(String value) {
        set(1, value);
    }

    public String getFramework() {
        return (String) get(1);
    }

    public void setEnabled(Boolean value) {
        set(2, value);
    }

    public Boolean getEnabled() {
        return (Boolean) get(2);
    }

    public void setSettings(JSONB value) {
        set(3, value);
    }

    public JSONB getSettings() {
        // Returns the jOOQ JSONB wrapper rather than a parsed object. Callers read its data() text
        // and parse it themselves, and they get null, not an empty document, when the column is
        // null.
        return (JSONB) get(3);
    }

    public void setStreaming(Boolean value) {
        set(4, value);
    }

    public Boolean getStreaming() {
        return (Boolean) get(4);
    }

    public void setRagEnabled(Boolean value) {
        set(5, value);
    }

    public Boolean getRagEnabled() {
        return (Boolean) get(5);
    }

    public void setRagSettings(JSONB value) {
        set(6, value);
    }

    public JSONB getRagSettings() {
        return (JSONB) get(6);
    }

    public void setCreatedAt(LocalDateTime value) {
        set(7, value);
    }

    public LocalDateTime getCreatedAt() {
        return (LocalDateTime) get(7);
    }

    public void setUpdatedAt(LocalDateTime value) {
        set(8, value);
    }

    public LocalDateTime getUpdatedAt() {
        return (LocalDateTime) get(8);
    }

    public void setCreatedBy(String value) {
        set(9, value);
    }

    public String getCreatedBy() {
        return (String) get(9);
    }

    public void setUpdatedBy(String value) {
        set(10, value);
    }

    public String getUpdatedBy() {
        return (String) get(10);
    }

    // Positions 11 and 12 come after the audit fields, so a positional constructor call must pass
    // workspaceId and feature last, not beside id.
    public void setWorkspaceId(Integer value) {
        set(11, value);
    }

    public Integer getWorkspaceId() {
        return (Integer) get(11);
    }

    public void setFeature(String value) {
        set(12, value);
    }

    public String getFeature() {
        return (String) get(12);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Long> key() {
        // The key is a single Long column, and id is the only Long field, so update, delete and
        // refresh on this record address the row by id.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached SystemAiSettingsRecord
     */
    public SystemAiSettingsRecord() {
        super(SystemAiSettings.SYSTEM_AI_SETTINGS);
    }

    /**
     * Create a detached, initialised SystemAiSettingsRecord
     */
    public SystemAiSettingsRecord(Long id, String framework, Boolean enabled, JSONB settings, Boolean streaming, Boolean ragEnabled, JSONB ragSettings, LocalDateTime createdAt, LocalDateTime updatedAt, String createdBy, String updatedBy, Integer workspaceId, String feature) {
        super(SystemAiSettings.SYSTEM_AI_SETTINGS);

        setId(id);
        setFramework(framework);
        setEnabled(enabled);
        setSettings(settings);
        setStreaming(streaming);
        setRagEnabled(ragEnabled);
        setRagSettings(ragSettings);
        setCreatedAt(createdAt);
        setUpdatedAt(updatedAt);
        setCreatedBy(createdBy);
        setUpdatedBy(updatedBy);
        setWorkspaceId(workspaceId);
        setFeature(feature);
        // Must follow all thirteen setters; run earlier, the setters would mark every field
        // changed again and an insert would send explicit nulls.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised SystemAiSettingsRecord
     */
    public SystemAiSettingsRecord(com.calvitra.documentstore.db.tables.pojos.SystemAiSettings value) {
        super(SystemAiSettings.SYSTEM_AI_SETTINGS);

        // A null POJO yields an empty record with no field changed, rather than an exception.
        if (value != null) {
            setId(value.getId());
            setFramework(value.getFramework());
            setEnabled(value.getEnabled());
            setSettings(value.getSettings());
            setStreaming(value.getStreaming());
            setRagEnabled(value.getRagEnabled());
            setRagSettings(value.getRagSettings());
            setCreatedAt(value.getCreatedAt());
            setUpdatedAt(value.getUpdatedAt());
            setCreatedBy(value.getCreatedBy());
            setUpdatedBy(value.getUpdatedBy());
            setWorkspaceId(value.getWorkspaceId());
            setFeature(value.getFeature());
            resetChangedOnNotNull();
        }
    }
}
