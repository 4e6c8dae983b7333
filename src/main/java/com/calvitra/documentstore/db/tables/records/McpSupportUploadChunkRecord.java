/*
 * Holds one mcp_support_upload_chunk row as a jOOQ updatable record made of a String slot and an
 * Integer slot. Both slots form the key, so the row exists only as a marker for one chunk position
 * under one token. Constructors bind McpSupportUploadChunk.MCP_SUPPORT_UPLOAD_CHUNK, and setter
 * indexes follow its column order.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.McpSupportUploadChunk;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class McpSupportUploadChunkRecord extends UpdatableRecordImpl<McpSupportUploadChunkRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>mcp_support_upload_chunk.token_id</code>.
     */
    public void setTokenId(String value) {
        set(0, value);
    }

    /**
     * Getter for <code>mcp_support_upload_chunk.token_id</code>.
     */
    public String getTokenId() {
        return (String) get(0);
    }

    /**
     * Setter for <code>mcp_support_upload_chunk.chunk_index</code>.
     */
    public void setChunkIndex(Integer value) {
        set(1, value);
    }

    /**
     * Getter for <code>mcp_support_upload_chunk.chunk_index</code>.
     */
    public Integer getChunkIndex() {
        return (Integer) get(1);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record2<String, Integer> key() {
        // The key spans both columns, so for example new McpSupportUploadChunkRecord("t1",
        // 3).key() yields the pair ("t1", 3), and a second record with the same pair addresses the
        // same row.
        return (Record2) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached McpSupportUploadChunkRecord
     */
    public McpSupportUploadChunkRecord() {
        super(McpSupportUploadChunk.MCP_SUPPORT_UPLOAD_CHUNK);
    }

    /**
     * Create a detached, initialised McpSupportUploadChunkRecord
     */
    public McpSupportUploadChunkRecord(String tokenId, Integer chunkIndex) {
        super(McpSupportUploadChunk.MCP_SUPPORT_UPLOAD_CHUNK);

        // Both values are key parts, so passing null for either leaves the record without a usable
        // key for update or delete.
        setTokenId(tokenId);
        setChunkIndex(chunkIndex);
        // Runs after both setters so it sees the change flags they raised.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised McpSupportUploadChunkRecord
     */
    public McpSupportUploadChunkRecord(com.calvitra.documentstore.db.tables.pojos.McpSupportUploadChunk value) {
        super(McpSupportUploadChunk.MCP_SUPPORT_UPLOAD_CHUNK);

        // A null POJO leaves both key slots null and skips the flag reset.
        if (value != null) {
            setTokenId(value.getTokenId());
            setChunkIndex(value.getChunkIndex());
            resetChangedOnNotNull();
        }
    }
}
