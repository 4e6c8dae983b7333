/*
 * Holds one row of the llm_feature_assignment table as a jOOQ updatable record. Each accessor
 * reads or writes a fixed slot by index, and the inherited change tracking marks which slots a
 * store, insert or update should write. A row ties a feature string and a workspace id to a
 * connection id, with an enabled flag and creation and update audit columns. The primary key is
 * the single id column, returned by key(). Records built here start detached, so they must be
 * attached to a jOOQ configuration before they can be stored or refreshed.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.LlmFeatureAssignment;

import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The per-feature assignment of a workspace to an LLM connection.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class LlmFeatureAssignmentRecord extends UpdatableRecordImpl<LlmFeatureAssignmentRecord> {

    // Records are Serializable, and this fixes the stream version for the class.
    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>llm_feature_assignment.id</code>.
     */
    public void setId(Long value) {
        set(0, value);
    }

    /**
     * Getter for <code>llm_feature_assignment.id</code>.
     */
    public Long getId() {
        // Slot 0 is the id column. Every index used by these accessors must match the column order
        // of the LlmFeatureAssignment table. Otherwise values land in the wrong column, and the
        // cast here throws ClassCastException when the types differ.
        return (Long) get(0);
    }

    /**
     * Setter for <code>llm_feature_assignment.feature</code>.
     */
    public void setFeature(String value) {
        set(1, value);
    }

    /**
     * Getter for <code>llm_feature_assignment.feature</code>.
     */
    public String getFeature() {
        return (String) get(1);
    }

    /**
     * Setter for <code>llm_feature_assignment.workspace_id</code>.
     */
    public void setWorkspaceId(Integer value) {
        set(2, value);
    }

    /**
     * Getter for <code>llm_feature_assignment.workspace_id</code>.
     */
    public Integer getWorkspaceId() {
        // Returns null while the workspace slot is unset. Callers unboxing the Integer must check
        // for null first.
        return (Integer) get(2);
    }

    /**
     * Setter for <code>llm_feature_assignment.connection_id</code>.
     */
    public void setConnectionId(Long value) {
        set(3, value);
    }

    /**
     * Getter for <code>llm_feature_assignment.connection_id</code>.
     */
    public Long getConnectionId() {
        // Returns the linked connection id, or null on a detached record whose slot was never set.
        return (Long) get(3);
    }

    /**
     * Setter for <code>llm_feature_assignment.enabled</code>.
     */
    public void setEnabled(Boolean value) {
        set(4, value);
    }

    /**
     * Getter for <code>llm_feature_assignment.enabled</code>.
     */
    public Boolean getEnabled() {
        // The boxed Boolean is null, not false, on a record built with the no-argument
        // constructor. A plain if (getEnabled()) would then throw NullPointerException.
        return (Boolean) get(4);
    }

    /**
     * Setter for <code>llm_feature_assignment.created_at</code>.
     */
    public void setCreatedAt(OffsetDateTime value) {
        set(5, value);
    }

    /**
     * Getter for <code>llm_feature_assignment.created_at</code>.
     */
    public OffsetDateTime getCreatedAt() {
        return (OffsetDateTime) get(5);
    }

    /**
     * Setter for <code>llm_feature_assignment.updated_at</code>.
     */
    public void setUpdatedAt(OffsetDateTime value) {
        set(6, value);
    }

    /**
     * Getter for <code>llm_feature_assignment.updated_at</code>.
     */
    public OffsetDateTime getUpdatedAt() {
        return (OffsetDateTime) get(6);
    }

    /**
     * Setter for <code>llm_feature_assignment.created_by</code>.
     */
    public void setCreatedBy(String value) {
        set(7, value);
    }

    /**
     * Getter for <code>llm_feature_assignment.created_by</code>.
     */
    public String getCreatedBy() {
        return (String) get(7);
    }

    /**
     * Setter for <code>llm_feature_assignment.updated_by</code>.
     */
    public void setUpdatedBy(String value) {
        set(8, value);
    }

    /**
     * Getter for <code>llm_feature_assignment.updated_by</code>.
     */
    public String getUpdatedBy() {
        return (String) get(8);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Long> key() {
        // Narrows the generic key to the single Long id. For a record with id 42, key().value1()
        // returns 42. The cast holds only while the table's primary key is exactly that one
        // column.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached LlmFeatureAssignmentRecord
     */
    public LlmFeatureAssignmentRecord() {
        // All nine slots start null with no changed flags, and nothing is bound to a database
        // connection.
        super(LlmFeatureAssignment.LLM_FEATURE_ASSIGNMENT);
    }

    /**
     * Create a detached, initialised LlmFeatureAssignmentRecord
     */
    public LlmFeatureAssignmentRecord(Long id, String feature, Integer workspaceId, Long connectionId, Boolean enabled, OffsetDateTime createdAt, OffsetDateTime updatedAt, String createdBy, String updatedBy) {
        super(LlmFeatureAssignment.LLM_FEATURE_ASSIGNMENT);

        setId(id);
        setFeature(feature);
        setWorkspaceId(workspaceId);
        setConnectionId(connectionId);
        setEnabled(enabled);
        setCreatedAt(createdAt);
        setUpdatedAt(updatedAt);
        setCreatedBy(createdBy);
        setUpdatedBy(updatedBy);
        // Must run after the setters, because each set raises its slot's changed flag. It then
        // clears the flag on slots left null whose column is declared NOT NULL. For example,
        // passing id as null lets an insert omit the id so the database default applies, instead
        // of sending an explicit null.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised LlmFeatureAssignmentRecord
     */
    public LlmFeatureAssignmentRecord(com.calvitra.documentstore.db.tables.pojos.LlmFeatureAssignment value) {
        super(LlmFeatureAssignment.LLM_FEATURE_ASSIGNMENT);

        // A null POJO leaves every slot null and skips the flag reset, giving the same state as
        // the no-argument constructor.
        if (value != null) {
            setId(value.getId());
            setFeature(value.getFeature());
            setWorkspaceId(value.getWorkspaceId());
            setConnectionId(value.getConnectionId());
            setEnabled(value.getEnabled());
            setCreatedAt(value.getCreatedAt());
            setUpdatedAt(value.getUpdatedAt());
            setCreatedBy(value.getCreatedBy());
            setUpdatedBy(value.getUpdatedBy());
            resetChangedOnNotNull();
        }
    }
}
