/*
 * Gives typed access to upload chunk rows, which are keyed by the pair of token_id and chunk_index
 * rather than by a single id. Each finder passes one column and its arguments to an inherited jOOQ
 * DAOImpl helper, which runs the query through the attached Configuration and maps every matching
 * row into an McpSupportUploadChunk. getId supplies the two-part key that the inherited update,
 * delete and exists operations use to find one chunk.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.McpSupportUploadChunk;
import com.calvitra.documentstore.db.tables.records.McpSupportUploadChunkRecord;

import java.util.List;

import org.jooq.Configuration;
import org.jooq.Record2;
import org.jooq.impl.DAOImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class McpSupportUploadChunkDao extends DAOImpl<McpSupportUploadChunkRecord, McpSupportUploadChunk, Record2<String, Integer>> {

    /**
     * Create a new McpSupportUploadChunkDao without any configuration
     */
    public McpSupportUploadChunkDao() {
        // Queries cannot reach a database until a Configuration is attached through
        // setConfiguration.
        super(com.calvitra.documentstore.db.tables.McpSupportUploadChunk.MCP_SUPPORT_UPLOAD_CHUNK, McpSupportUploadChunk.class);
    }

    /**
     * Create a new McpSupportUploadChunkDao with an attached configuration
     */
    public McpSupportUploadChunkDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.McpSupportUploadChunk.MCP_SUPPORT_UPLOAD_CHUNK, McpSupportUploadChunk.class, configuration);
    }

    @Override
    public Record2<String, Integer> getId(McpSupportUploadChunk object) {
        // The values follow primary key column order. Token "t1" with chunk 4 becomes the key
        // ("t1", 4); a key built the other way round would not fit Record2<String, Integer>.
        return compositeKeyRecord(object.getTokenId(), object.getChunkIndex());
    }

    /**
     * Fetch records that have <code>token_id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<McpSupportUploadChunk> fetchRangeOfTokenId(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpSupportUploadChunk.MCP_SUPPORT_UPLOAD_CHUNK.TOKEN_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>token_id IN (values)</code>
     */
    public List<McpSupportUploadChunk> fetchByTokenId(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpSupportUploadChunk.MCP_SUPPORT_UPLOAD_CHUNK.TOKEN_ID, values);
    }

    /**
     * Fetch records that have <code>chunk_index BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<McpSupportUploadChunk> fetchRangeOfChunkIndex(Integer lowerInclusive, Integer upperInclusive) {
        // The range covers every token at once. For example, 0 to 2 returns chunks 0, 1 and 2 of
        // each token that has them, and nothing here sorts the list by token or index.
        return fetchRange(com.calvitra.documentstore.db.tables.McpSupportUploadChunk.MCP_SUPPORT_UPLOAD_CHUNK.CHUNK_INDEX, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>chunk_index IN (values)</code>
     */
    public List<McpSupportUploadChunk> fetchByChunkIndex(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpSupportUploadChunk.MCP_SUPPORT_UPLOAD_CHUNK.CHUNK_INDEX, values);
    }
}
