/*
 * Holds one mcp_support_token row as a jOOQ updatable record with fifteen positional slots,
 * addressed by index through typed getter and setter pairs and keyed by one String. The slots
 * carry identifiers for a user, a workspace, a file upload, a report and an entity, plus file
 * name, path, content type and hash fields, an expected chunk count and two timestamps. Each
 * setter index must line up with the column order of McpSupportToken.MCP_SUPPORT_TOKEN, the table
 * every constructor binds. The initialising constructors write all fifteen slots before resetting
 * change flags, and the record stays detached until it is attached to a configuration.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.McpSupportToken;

import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The raw Record1 cast in key() and the overridable setter calls in the constructors would
 * otherwise raise unchecked, rawtypes and this-escape warnings.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class McpSupportTokenRecord extends UpdatableRecordImpl<McpSupportTokenRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>mcp_support_token.token_id</code>.
     */
    public void setTokenId(String value) {
        set(0, value);
    }

    /**
     * Getter for <code>mcp_support_token.token_id</code>.
     */
    public String getTokenId() {
        // The key is a String, so comparisons against it must use equals rather than reference
        // identity.
        return (String) get(0);
    }

    /**
     * Setter for <code>mcp_support_token.capability</code>.
     */
    public void setCapability(String value) {
        set(1, value);
    }

    /**
     * Getter for <code>mcp_support_token.capability</code>.
     */
    public String getCapability() {
        return (String) get(1);
    }

    /**
     * Setter for <code>mcp_support_token.username</code>.
     */
    public void setUsername(String value) {
        set(2, value);
    }

    /**
     * Getter for <code>mcp_support_token.username</code>.
     */
    public String getUsername() {
        return (String) get(2);
    }

    /**
     * Setter for <code>mcp_support_token.workspace_id</code>.
     */
    public void setWorkspaceId(Integer value) {
        set(3, value);
    }

    /**
     * Getter for <code>mcp_support_token.workspace_id</code>.
     */
    public Integer getWorkspaceId() {
        // Like the other Integer and Long slots, this one may be null, and unboxing a null into
        // int or long throws NullPointerException.
        return (Integer) get(3);
    }

    /**
     * Setter for <code>mcp_support_token.file_upload_id</code>.
     */
    public void setFileUploadId(Long value) {
        set(4, value);
    }

    /**
     * Getter for <code>mcp_support_token.file_upload_id</code>.
     */
    public Long getFileUploadId() {
        // This is the only Long slot, held at index 4; the other numeric identifiers here are
        // Integer, so copying one into another needs a type check.
        return (Long) get(4);
    }

    /**
     * Setter for <code>mcp_support_token.expected_chunks</code>.
     */
    public void setExpectedChunks(Integer value) {
        set(5, value);
    }

    /**
     * Getter for <code>mcp_support_token.expected_chunks</code>.
     */
    public Integer getExpectedChunks() {
        // Nothing here bounds the count, so zero, negative or null values are stored as given; any
        // limit has to be enforced by the caller or the database.
        return (Integer) get(5);
    }

    /**
     * Setter for <code>mcp_support_token.report_id</code>.
     */
    public void setReportId(Integer value) {
        set(6, value);
    }

    /**
     * Getter for <code>mcp_support_token.report_id</code>.
     */
    public Integer getReportId() {
        return (Integer) get(6);
    }

    /**
     * Setter for <code>mcp_support_token.file_path</code>.
     */
    public void setFilePath(String value) {
        set(7, value);
    }

    /**
     * Getter for <code>mcp_support_token.file_path</code>.
     */
    public String getFilePath() {
        return (String) get(7);
    }

    /**
     * Setter for <code>mcp_support_token.file_name</code>.
     */
    public void setFileName(String value) {
        set(8, value);
    }

    /**
     * Getter for <code>mcp_support_token.file_name</code>.
     */
    public String getFileName() {
        return (String) get(8);
    }

    /**
     * Setter for <code>mcp_support_token.content_type</code>.
     */
    public void setContentType(String value) {
        set(9, value);
    }

    /**
     * Getter for <code>mcp_support_token.content_type</code>.
     */
    public String getContentType() {
        return (String) get(9);
    }

    /**
     * Setter for <code>mcp_support_token.entity_id</code>.
     */
    public void setEntityId(Integer value) {
        set(10, value);
    }

    /**
     * Getter for <code>mcp_support_token.entity_id</code>.
     */
    public Integer getEntityId() {
        return (Integer) get(10);
    }

    /**
     * Setter for <code>mcp_support_token.entity_type</code>.
     */
    public void setEntityType(String value) {
        set(11, value);
    }

    /**
     * Getter for <code>mcp_support_token.entity_type</code>.
     */
    public String getEntityType() {
        return (String) get(11);
    }

    /**
     * Setter for <code>mcp_support_token.file_hash</code>.
     */
    public void setFileHash(String value) {
        set(12, value);
    }

    /**
     * Getter for <code>mcp_support_token.file_hash</code>.
     */
    public String getFileHash() {
        return (String) get(12);
    }

    /**
     * Setter for <code>mcp_support_token.expires_at</code>.
     */
    public void setExpiresAt(OffsetDateTime value) {
        set(13, value);
    }

    /**
     * Getter for <code>mcp_support_token.expires_at</code>.
     */
    public OffsetDateTime getExpiresAt() {
        // OffsetDateTime keeps its offset, so two expiry instants compare correctly with isBefore
        // or isAfter even when they were written from different zones.
        return (OffsetDateTime) get(13);
    }

    /**
     * Setter for <code>mcp_support_token.created_at</code>.
     */
    public void setCreatedAt(OffsetDateTime value) {
        set(14, value);
    }

    /**
     * Getter for <code>mcp_support_token.created_at</code>.
     */
    public OffsetDateTime getCreatedAt() {
        return (OffsetDateTime) get(14);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<String> key() {
        // Narrows the key to a one-column Record1, so callers read the String key directly; the
        // unchecked cast assumes the table declares a single String key.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached McpSupportTokenRecord
     */
    public McpSupportTokenRecord() {
        // A record from this constructor has all fifteen slots null and no change flags set until
        // a setter runs.
        super(McpSupportToken.MCP_SUPPORT_TOKEN);
    }

    /**
     * Create a detached, initialised McpSupportTokenRecord
     */
    public McpSupportTokenRecord(String tokenId, String capability, String username, Integer workspaceId, Long fileUploadId, Integer expectedChunks, Integer reportId, String filePath, String fileName, String contentType, Integer entityId, String entityType, String fileHash, OffsetDateTime expiresAt, OffsetDateTime createdAt) {
        // The fifteen parameters are positional, and several neighbours share a type (workspaceId,
        // expectedChunks and reportId are all Integer), so swapped arguments still compile and
        // land in the wrong columns.
        super(McpSupportToken.MCP_SUPPORT_TOKEN);

        setTokenId(tokenId);
        setCapability(capability);
        setUsername(username);
        setWorkspaceId(workspaceId);
        setFileUploadId(fileUploadId);
        setExpectedChunks(expectedChunks);
        setReportId(reportId);
        setFilePath(filePath);
        setFileName(fileName);
        setContentType(contentType);
        setEntityId(entityId);
        setEntityType(entityType);
        setFileHash(fileHash);
        setExpiresAt(expiresAt);
        setCreatedAt(createdAt);
        // Called only after every setter, because it adjusts the change flags those setters have
        // just raised.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised McpSupportTokenRecord
     */
    public McpSupportTokenRecord(com.calvitra.documentstore.db.tables.pojos.McpSupportToken value) {
        super(McpSupportToken.MCP_SUPPORT_TOKEN);

        // A null POJO leaves the record empty and unflagged, the same as the no-argument
        // constructor.
        if (value != null) {
            setTokenId(value.getTokenId());
            setCapability(value.getCapability());
            setUsername(value.getUsername());
            setWorkspaceId(value.getWorkspaceId());
            setFileUploadId(value.getFileUploadId());
            setExpectedChunks(value.getExpectedChunks());
            setReportId(value.getReportId());
            setFilePath(value.getFilePath());
            setFileName(value.getFileName());
            setContentType(value.getContentType());
            setEntityId(value.getEntityId());
            setEntityType(value.getEntityType());
            setFileHash(value.getFileHash());
            setExpiresAt(value.getExpiresAt());
            setCreatedAt(value.getCreatedAt());
            resetChangedOnNotNull();
        }
    }
}
