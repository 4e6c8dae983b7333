/*
 * Reads the mcp_support_token table into McpSupportToken objects through jOOQ's DAOImpl, keyed by
 * the String token_id rather than a numeric id. Each finder pairs one column with an inherited
 * query. The columns cover the token's capability, user, workspace, file upload details, linked
 * report or entity, file hash, and expiry and creation times. fetchRange runs an inclusive
 * BETWEEN, fetch runs an IN list, and fetchOne or fetchOptional returns the single row for a
 * token_id. No finder filters on expires_at on its own, so expired tokens come back like any other
 * unless the caller checks or ranges on that column. A Configuration must be attached before
 * queries run.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.McpSupportToken;
import com.calvitra.documentstore.db.tables.records.McpSupportTokenRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * Suppresses all warnings for the class, including unchecked generic casts and the this-escape
 * lint on the constructors.
 */
@SuppressWarnings({"all", "unchecked", "rawtypes", "this-escape"})
public class McpSupportTokenDao extends DAOImpl<McpSupportTokenRecord, McpSupportToken, String> {

    /**
     * Create a new McpSupportTokenDao without any configuration
     */
    public McpSupportTokenDao() {
        // The DAO knows its table and POJO type, but it cannot query until setConfiguration
        // attaches a Configuration.
        super(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN, McpSupportToken.class);
    }

    /**
     * Create a new McpSupportTokenDao with an attached configuration
     */
    public McpSupportTokenDao(Configuration configuration) {
        // Every query runs through the supplied Configuration from the start.
        super(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN, McpSupportToken.class,
                configuration);
    }

    @Override
    public String getId(McpSupportToken object) {
        // The key is token_id rather than an id column; DAOImpl uses this String when it acts on
        // token objects, for example to delete a McpSupportToken or to check that one exists.
        return object.getTokenId();
    }

    /**
     * Fetch records that have <code>token_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpSupportToken> fetchRangeOfTokenId(String lowerInclusive, String upperInclusive) {
        // Token ids compare as text: the range ("1", "2") includes "10" and "199" but not "9",
        // because "9" sorts after "2".
        return fetchRange(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.TOKEN_ID,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>token_id IN (values)</code>
     */
    public List<McpSupportToken> fetchByTokenId(String... values) {
        // Looks up many tokens in one IN query; unknown token ids are left out of the result
        // rather than reported.
        return fetch(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.TOKEN_ID, values);
    }

    /**
     * Fetch a unique record that has <code>token_id = value</code>
     */
    public McpSupportToken fetchOneByTokenId(String value) {
        // Returns null for an unknown token id; jOOQ throws TooManyRowsException only if several
        // rows share the same token_id.
        return fetchOne(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.TOKEN_ID,
                value);
    }

    /**
     * Fetch a unique record that has <code>token_id = value</code>
     */
    public Optional<McpSupportToken> fetchOptionalByTokenId(String value) {
        // Optional form of fetchOneByTokenId, empty when the token id is unknown.
        return fetchOptional(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.TOKEN_ID,
                value);
    }

    /**
     * Fetch records that have <code>capability BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpSupportToken> fetchRangeOfCapability(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.CAPABILITY,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>capability IN (values)</code>
     */
    public List<McpSupportToken> fetchByCapability(String... values) {
        // Capabilities are matched as whole strings; a token whose capability is NULL is never
        // returned by an IN list.
        return fetch(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.CAPABILITY, values);
    }

    /**
     * Fetch records that have <code>username BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpSupportToken> fetchRangeOfUsername(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.USERNAME,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>username IN (values)</code>
     */
    public List<McpSupportToken> fetchByUsername(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.USERNAME, values);
    }

    /**
     * Fetch records that have
     * <code>workspace_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpSupportToken> fetchRangeOfWorkspaceId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.WORKSPACE_ID,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>workspace_id IN (values)</code>
     */
    public List<McpSupportToken> fetchByWorkspaceId(Integer... values) {
        // Returns every token of the given workspaces, whatever their expiry.
        return fetch(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.WORKSPACE_ID, values);
    }

    /**
     * Fetch records that have
     * <code>file_upload_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpSupportToken> fetchRangeOfFileUploadId(Long lowerInclusive, Long upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.FILE_UPLOAD_ID,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>file_upload_id IN (values)</code>
     */
    public List<McpSupportToken> fetchByFileUploadId(Long... values) {
        // file_upload_id is a Long, unlike the Integer workspace and report ids, so callers pass
        // values such as 42L.
        return fetch(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.FILE_UPLOAD_ID, values);
    }

    /**
     * Fetch records that have
     * <code>expected_chunks BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpSupportToken> fetchRangeOfExpectedChunks(Integer lowerInclusive, Integer upperInclusive) {
        // Inclusive integer range: (1, 3) returns tokens expecting 1, 2 or 3 chunks.
        return fetchRange(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.EXPECTED_CHUNKS,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>expected_chunks IN (values)</code>
     */
    public List<McpSupportToken> fetchByExpectedChunks(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.EXPECTED_CHUNKS,
                values);
    }

    /**
     * Fetch records that have <code>report_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpSupportToken> fetchRangeOfReportId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.REPORT_ID,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>report_id IN (values)</code>
     */
    public List<McpSupportToken> fetchByReportId(Integer... values) {
        // Tokens with a NULL report_id never appear, because SQL IN does not match NULL.
        return fetch(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.REPORT_ID, values);
    }

    /**
     * Fetch records that have <code>file_path BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpSupportToken> fetchRangeOfFilePath(String lowerInclusive, String upperInclusive) {
        // Paths order as text, so the range ("a/", "a/z") takes "a/b.txt" but not "a/zz", which
        // sorts after "a/z".
        return fetchRange(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.FILE_PATH,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>file_path IN (values)</code>
     */
    public List<McpSupportToken> fetchByFilePath(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.FILE_PATH, values);
    }

    /**
     * Fetch records that have <code>file_name BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpSupportToken> fetchRangeOfFileName(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.FILE_NAME,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>file_name IN (values)</code>
     */
    public List<McpSupportToken> fetchByFileName(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.FILE_NAME, values);
    }

    /**
     * Fetch records that have <code>content_type BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpSupportToken> fetchRangeOfContentType(String lowerInclusive, String upperInclusive) {
        // Compares whole strings, so "text/plain" and "text/plain; charset=utf-8" fall at
        // different points in the ordering and are not treated as the same type.
        return fetchRange(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.CONTENT_TYPE,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>content_type IN (values)</code>
     */
    public List<McpSupportToken> fetchByContentType(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.CONTENT_TYPE, values);
    }

    /**
     * Fetch records that have <code>entity_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpSupportToken> fetchRangeOfEntityId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.ENTITY_ID,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>entity_id IN (values)</code>
     */
    public List<McpSupportToken> fetchByEntityId(Integer... values) {
        // Filters on entity_id alone; entity_type is not part of the condition, so equal ids
        // stored under different entity types all come back.
        return fetch(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.ENTITY_ID, values);
    }

    /**
     * Fetch records that have <code>entity_type BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpSupportToken> fetchRangeOfEntityType(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.ENTITY_TYPE,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>entity_type IN (values)</code>
     */
    public List<McpSupportToken> fetchByEntityType(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.ENTITY_TYPE, values);
    }

    /**
     * Fetch records that have <code>file_hash BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpSupportToken> fetchRangeOfFileHash(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.FILE_HASH,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>file_hash IN (values)</code>
     */
    public List<McpSupportToken> fetchByFileHash(String... values) {
        // Exact string match on file_hash; every token that stores one of the given hashes is
        // returned, however many share it.
        return fetch(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.FILE_HASH, values);
    }

    /**
     * Fetch records that have <code>expires_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpSupportToken> fetchRangeOfExpiresAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // Both instants are inclusive, so a token expiring exactly at upperInclusive is included;
        // an offset changes only how a bound is written, not the instant it denotes.
        return fetchRange(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.EXPIRES_AT,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>expires_at IN (values)</code>
     */
    public List<McpSupportToken> fetchByExpiresAt(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.EXPIRES_AT, values);
    }

    /**
     * Fetch records that have <code>created_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpSupportToken> fetchRangeOfCreatedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // Inclusive window on created_at; a token created exactly at either bound is returned.
        return fetchRange(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.CREATED_AT,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_at IN (values)</code>
     */
    public List<McpSupportToken> fetchByCreatedAt(OffsetDateTime... values) {
        // Matches tokens whose created_at equals one of the given instants; no tolerance is
        // applied around each value.
        return fetch(com.calvitra.documentstore.db.tables.McpSupportToken.MCP_SUPPORT_TOKEN.CREATED_AT, values);
    }
}
