/*
 * Reads the mcp_audit table into McpAudit objects through jOOQ's DAOImpl, keyed by a Long id. Each
 * finder maps one audit column onto an inherited query. The columns run from request and principal
 * details, through HTTP method, endpoint, status and outcome, to the timestamps and hash columns.
 * fetchRange runs an inclusive BETWEEN, fetch runs an IN list, and fetchOne or fetchOptional
 * returns the single row with a given id. Nothing here computes or checks prev_hash or row_hash;
 * they can only be searched by exact value or by string range. Queries need a Configuration, given
 * to the second constructor or attached later.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.McpAudit;
import com.calvitra.documentstore.db.tables.records.McpAuditRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

@SuppressWarnings({"all", "unchecked", "rawtypes", "this-escape"})
public class McpAuditDao extends DAOImpl<McpAuditRecord, McpAudit, Long> {

    /**
     * Create a new McpAuditDao without any configuration
     */
    public McpAuditDao() {
        // Ties the DAO to MCP_AUDIT and the McpAudit POJO but leaves it without a Configuration,
        // so one must be set before any fetch.
        super(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT, McpAudit.class);
    }

    /**
     * Create a new McpAuditDao with an attached configuration
     */
    public McpAuditDao(Configuration configuration) {
        // Usable at once: every query runs through the supplied Configuration.
        super(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT, McpAudit.class, configuration);
    }

    @Override
    public Long getId(McpAudit object) {
        // Supplies the Long key that DAOImpl needs when an operation receives McpAudit objects
        // instead of ids; an object that has not yet been stored may carry a null id.
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpAudit> fetchRangeOfId(Long lowerInclusive, Long upperInclusive) {
        // Inclusive on both ends: fetchRangeOfId(100L, 105L) returns at most six rows, ids 100
        // through 105, and passing the same bounds in reverse order returns none.
        return fetchRange(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.ID, lowerInclusive,
                upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<McpAudit> fetchById(Long... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public McpAudit fetchOneById(Long value) {
        // Returns null when no audit row has this id; jOOQ's TooManyRowsException would only arise
        // if several rows shared the id.
        return fetchOne(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<McpAudit> fetchOptionalById(Long value) {
        // Wraps the same single-row lookup in an Optional, which is empty when nothing matches.
        return fetchOptional(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.ID, value);
    }

    /**
     * Fetch records that have <code>request_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpAudit> fetchRangeOfRequestId(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.REQUEST_ID, lowerInclusive,
                upperInclusive);
    }

    /**
     * Fetch records that have <code>request_id IN (values)</code>
     */
    public List<McpAudit> fetchByRequestId(String... values) {
        // One request id can match any number of rows here, since this method applies no
        // uniqueness of its own; the list comes back in database order.
        return fetch(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.REQUEST_ID, values);
    }

    /**
     * Fetch records that have
     * <code>principal_username BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpAudit> fetchRangeOfPrincipalUsername(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.PRINCIPAL_USERNAME,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>principal_username IN (values)</code>
     */
    public List<McpAudit> fetchByPrincipalUsername(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.PRINCIPAL_USERNAME, values);
    }

    /**
     * Fetch records that have <code>client_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpAudit> fetchRangeOfClientId(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.CLIENT_ID, lowerInclusive,
                upperInclusive);
    }

    /**
     * Fetch records that have <code>client_id IN (values)</code>
     */
    public List<McpAudit> fetchByClientId(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.CLIENT_ID, values);
    }

    /**
     * Fetch records that have <code>scope BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpAudit> fetchRangeOfScope(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.SCOPE, lowerInclusive,
                upperInclusive);
    }

    /**
     * Fetch records that have <code>scope IN (values)</code>
     */
    public List<McpAudit> fetchByScope(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.SCOPE, values);
    }

    /**
     * Fetch records that have <code>http_method BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpAudit> fetchRangeOfHttpMethod(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.HTTP_METHOD, lowerInclusive,
                upperInclusive);
    }

    /**
     * Fetch records that have <code>http_method IN (values)</code>
     */
    public List<McpAudit> fetchByHttpMethod(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.HTTP_METHOD, values);
    }

    /**
     * Fetch records that have <code>endpoint BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpAudit> fetchRangeOfEndpoint(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.ENDPOINT, lowerInclusive,
                upperInclusive);
    }

    /**
     * Fetch records that have <code>endpoint IN (values)</code>
     */
    public List<McpAudit> fetchByEndpoint(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.ENDPOINT, values);
    }

    /**
     * Fetch records that have <code>http_status BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpAudit> fetchRangeOfHttpStatus(Integer lowerInclusive, Integer upperInclusive) {
        // http_status compares as integers, so fetchRangeOfHttpStatus(400, 499) returns every
        // status from 400 to 499, both ends included.
        return fetchRange(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.HTTP_STATUS, lowerInclusive,
                upperInclusive);
    }

    /**
     * Fetch records that have <code>http_status IN (values)</code>
     */
    public List<McpAudit> fetchByHttpStatus(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.HTTP_STATUS, values);
    }

    /**
     * Fetch records that have <code>outcome BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpAudit> fetchRangeOfOutcome(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.OUTCOME, lowerInclusive,
                upperInclusive);
    }

    /**
     * Fetch records that have <code>outcome IN (values)</code>
     */
    public List<McpAudit> fetchByOutcome(String... values) {
        // Outcomes are matched as whole strings; calling with no values gives an IN list that jOOQ
        // renders as a false condition, so no row is returned.
        return fetch(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.OUTCOME, values);
    }

    /**
     * Fetch records that have <code>created_at_millis BETWEEN
     * lowerInclusive AND upperInclusive</code>
     */
    public List<McpAudit> fetchRangeOfCreatedAtMillis(Long lowerInclusive, Long upperInclusive) {
        // created_at_millis is a Long; a range such as (1000L, 2000L) includes rows holding
        // exactly 1000 or 2000.
        return fetchRange(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.CREATED_AT_MILLIS,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_at_millis IN (values)</code>
     */
    public List<McpAudit> fetchByCreatedAtMillis(Long... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.CREATED_AT_MILLIS, values);
    }

    /**
     * Fetch records that have <code>event_timestamp BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpAudit> fetchRangeOfEventTimestamp(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // The OffsetDateTime bounds are inclusive and compared by the database as instants; rows
        // whose event_timestamp is NULL never fall inside any range.
        return fetchRange(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.EVENT_TIMESTAMP, lowerInclusive,
                upperInclusive);
    }

    /**
     * Fetch records that have <code>event_timestamp IN (values)</code>
     */
    public List<McpAudit> fetchByEventTimestamp(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.EVENT_TIMESTAMP, values);
    }

    /**
     * Fetch records that have <code>prev_hash BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpAudit> fetchRangeOfPrevHash(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.PREV_HASH, lowerInclusive,
                upperInclusive);
    }

    /**
     * Fetch records that have <code>prev_hash IN (values)</code>
     */
    public List<McpAudit> fetchByPrevHash(String... values) {
        // Matches prev_hash by exact string, so passing one row's row_hash value here finds the
        // rows whose prev_hash stores that same string.
        return fetch(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.PREV_HASH, values);
    }

    /**
     * Fetch records that have <code>row_hash BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpAudit> fetchRangeOfRowHash(String lowerInclusive, String upperInclusive) {
        // BETWEEN over hash strings compares text under the column's collation, not numeric
        // magnitude, so the range bears no relation to the order in which rows were written.
        return fetchRange(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.ROW_HASH, lowerInclusive,
                upperInclusive);
    }

    /**
     * Fetch records that have <code>row_hash IN (values)</code>
     */
    public List<McpAudit> fetchByRowHash(String... values) {
        // Exact lookup by row_hash; repeating a hash among the arguments does not repeat rows in
        // the result.
        return fetch(com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT.ROW_HASH, values);
    }
}
