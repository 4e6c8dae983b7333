/*
 * Holds one mcp_workflow_job row as a jOOQ updatable record with eighteen positional slots, keyed
 * by a Long in slot 0. The slots link a job to a user, workspace, dictionary, document, entity and
 * report, and also carry status, next_state, workflow_type, source and message text, an error
 * description and two timestamps. Every setter writes to the index matching the column order of
 * McpWorkflowJob.MCP_WORKFLOW_JOB, which all constructors bind. The initialising constructors fill
 * the slots in that order and then reset change flags. Status and next_state are plain Strings
 * with no checks here, so which transitions are allowed is decided elsewhere.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.McpWorkflowJob;

import java.time.LocalDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * These suppressions silence the raw Record1 cast in key() and the this-escape warnings from
 * constructors that call overridable setters.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class McpWorkflowJobRecord extends UpdatableRecordImpl<McpWorkflowJobRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>mcp_workflow_job.id</code>.
     */
    public void setId(Long value) {
        set(0, value);
    }

    /**
     * Getter for <code>mcp_workflow_job.id</code>.
     */
    public Long getId() {
        // Slot 0 is a boxed Long and is null on a fresh record, so unboxing it before the row has
        // been stored throws NullPointerException.
        return (Long) get(0);
    }

    /**
     * Setter for <code>mcp_workflow_job.user_id</code>.
     */
    public void setUserId(String value) {
        set(1, value);
    }

    /**
     * Getter for <code>mcp_workflow_job.user_id</code>.
     */
    public String getUserId() {
        // User identity is stored as a String here, unlike the Integer workspace and entity slots,
        // so it cannot be compared directly with Integer user ids.
        return (String) get(1);
    }

    /**
     * Setter for <code>mcp_workflow_job.workspace_id</code>.
     */
    public void setWorkspaceId(Integer value) {
        set(2, value);
    }

    /**
     * Getter for <code>mcp_workflow_job.workspace_id</code>.
     */
    public Integer getWorkspaceId() {
        return (Integer) get(2);
    }

    /**
     * Setter for <code>mcp_workflow_job.dictionary_id</code>.
     */
    public void setDictionaryId(Integer value) {
        set(3, value);
    }

    /**
     * Getter for <code>mcp_workflow_job.dictionary_id</code>.
     */
    public Integer getDictionaryId() {
        return (Integer) get(3);
    }

    /**
     * Setter for <code>mcp_workflow_job.document_id</code>.
     */
    public void setDocumentId(Integer value) {
        set(4, value);
    }

    /**
     * Getter for <code>mcp_workflow_job.document_id</code>.
     */
    public Integer getDocumentId() {
        return (Integer) get(4);
    }

    /**
     * Setter for <code>mcp_workflow_job.entity_type</code>.
     */
    public void setEntityType(String value) {
        set(5, value);
    }

    /**
     * Getter for <code>mcp_workflow_job.entity_type</code>.
     */
    public String getEntityType() {
        return (String) get(5);
    }

    /**
     * Setter for <code>mcp_workflow_job.entity_id</code>.
     */
    public void setEntityId(Integer value) {
        set(6, value);
    }

    /**
     * Getter for <code>mcp_workflow_job.entity_id</code>.
     */
    public Integer getEntityId() {
        return (Integer) get(6);
    }

    /**
     * Setter for <code>mcp_workflow_job.status</code>.
     */
    public void setStatus(String value) {
        set(7, value);
    }

    /**
     * Getter for <code>mcp_workflow_job.status</code>.
     */
    public String getStatus() {
        // Any String, including null or an empty string, is accepted, since the setter does no
        // validation.
        return (String) get(7);
    }

    /**
     * Setter for <code>mcp_workflow_job.shred_name</code>.
     */
    public void setShredName(String value) {
        set(8, value);
    }

    /**
     * Getter for <code>mcp_workflow_job.shred_name</code>.
     */
    public String getShredName() {
        return (String) get(8);
    }

    /**
     * Setter for <code>mcp_workflow_job.report_id</code>.
     */
    public void setReportId(Integer value) {
        set(9, value);
    }

    /**
     * Getter for <code>mcp_workflow_job.report_id</code>.
     */
    public Integer getReportId() {
        return (Integer) get(9);
    }

    /**
     * Setter for <code>mcp_workflow_job.file_url</code>.
     */
    public void setFileUrl(String value) {
        set(10, value);
    }

    /**
     * Getter for <code>mcp_workflow_job.file_url</code>.
     */
    public String getFileUrl() {
        return (String) get(10);
    }

    /**
     * Setter for <code>mcp_workflow_job.message</code>.
     */
    public void setMessage(String value) {
        set(11, value);
    }

    /**
     * Getter for <code>mcp_workflow_job.message</code>.
     */
    public String getMessage() {
        return (String) get(11);
    }

    /**
     * Setter for <code>mcp_workflow_job.error_description</code>.
     */
    public void setErrorDescription(String value) {
        set(12, value);
    }

    /**
     * Getter for <code>mcp_workflow_job.error_description</code>.
     */
    public String getErrorDescription() {
        return (String) get(12);
    }

    /**
     * Setter for <code>mcp_workflow_job.source</code>.
     */
    public void setSource(String value) {
        set(13, value);
    }

    /**
     * Getter for <code>mcp_workflow_job.source</code>.
     */
    public String getSource() {
        return (String) get(13);
    }

    /**
     * Setter for <code>mcp_workflow_job.next_state</code>.
     */
    public void setNextState(String value) {
        set(14, value);
    }

    /**
     * Getter for <code>mcp_workflow_job.next_state</code>.
     */
    public String getNextState() {
        // next_state sits beside status as a separate free-text slot, and nothing in this record
        // keeps the two consistent.
        return (String) get(14);
    }

    /**
     * Setter for <code>mcp_workflow_job.workflow_type</code>.
     */
    public void setWorkflowType(String value) {
        set(15, value);
    }

    /**
     * Getter for <code>mcp_workflow_job.workflow_type</code>.
     */
    public String getWorkflowType() {
        return (String) get(15);
    }

    /**
     * Setter for <code>mcp_workflow_job.created_at</code>.
     */
    public void setCreatedAt(LocalDateTime value) {
        set(16, value);
    }

    /**
     * Getter for <code>mcp_workflow_job.created_at</code>.
     */
    public LocalDateTime getCreatedAt() {
        // LocalDateTime carries no offset, so readers and writers must agree on one zone or the
        // two timestamps will be misread.
        return (LocalDateTime) get(16);
    }

    /**
     * Setter for <code>mcp_workflow_job.updated_at</code>.
     */
    public void setUpdatedAt(LocalDateTime value) {
        set(17, value);
    }

    /**
     * Getter for <code>mcp_workflow_job.updated_at</code>.
     */
    public LocalDateTime getUpdatedAt() {
        // updated_at is set only when a caller sets it; nothing in this record refreshes it when
        // other setters change the row.
        return (LocalDateTime) get(17);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Long> key() {
        // Narrows the key to a one-column Record1 holding a Long, so a record whose slot 0 holds
        // 42L yields a key of 42L.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached McpWorkflowJobRecord
     */
    public McpWorkflowJobRecord() {
        // Fresh records from this constructor have every slot null, including the key, and no
        // change flags set.
        super(McpWorkflowJob.MCP_WORKFLOW_JOB);
    }

    /**
     * Create a detached, initialised McpWorkflowJobRecord
     */
    public McpWorkflowJobRecord(Long id, String userId, Integer workspaceId, Integer dictionaryId, Integer documentId, String entityType, Integer entityId, String status, String shredName, Integer reportId, String fileUrl, String message, String errorDescription, String source, String nextState, String workflowType, LocalDateTime createdAt, LocalDateTime updatedAt) {
        // The eighteen parameters are positional, and runs of the same type (four Integer ids in a
        // row, several Strings) let swapped arguments compile silently.
        super(McpWorkflowJob.MCP_WORKFLOW_JOB);

        setId(id);
        setUserId(userId);
        setWorkspaceId(workspaceId);
        setDictionaryId(dictionaryId);
        setDocumentId(documentId);
        setEntityType(entityType);
        setEntityId(entityId);
        setStatus(status);
        setShredName(shredName);
        setReportId(reportId);
        setFileUrl(fileUrl);
        setMessage(message);
        setErrorDescription(errorDescription);
        setSource(source);
        setNextState(nextState);
        setWorkflowType(workflowType);
        setCreatedAt(createdAt);
        setUpdatedAt(updatedAt);
        // Called only after all eighteen setters, because it acts on the change flags those calls
        // just raised.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised McpWorkflowJobRecord
     */
    public McpWorkflowJobRecord(com.calvitra.documentstore.db.tables.pojos.McpWorkflowJob value) {
        super(McpWorkflowJob.MCP_WORKFLOW_JOB);

        // A null POJO leaves the record identical to one from the no-argument constructor.
        if (value != null) {
            setId(value.getId());
            setUserId(value.getUserId());
            setWorkspaceId(value.getWorkspaceId());
            setDictionaryId(value.getDictionaryId());
            setDocumentId(value.getDocumentId());
            setEntityType(value.getEntityType());
            setEntityId(value.getEntityId());
            setStatus(value.getStatus());
            setShredName(value.getShredName());
            setReportId(value.getReportId());
            setFileUrl(value.getFileUrl());
            setMessage(value.getMessage());
            setErrorDescription(value.getErrorDescription());
            setSource(value.getSource());
            setNextState(value.getNextState());
            setWorkflowType(value.getWorkflowType());
            setCreatedAt(value.getCreatedAt());
            setUpdatedAt(value.getUpdatedAt());
            resetChangedOnNotNull();
        }
    }
}
