/*
 * Reads and writes SSE_FLOW_OWNER rows as SseFlowOwner objects through jOOQ's DAOImpl, keyed by
 * the single string flow_id that getId returns. Each finder turns one column of the table into a
 * condition and delegates to the inherited fetch, fetchRange, fetchOne or fetchOptional. All
 * database work therefore runs through the Configuration held by the instance. Lookups by flow_id
 * return at most one row, while lookups by username, workspace_id and the two timestamps can
 * return many.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.SseFlowOwner;
import com.calvitra.documentstore.db.tables.records.SseFlowOwnerRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class SseFlowOwnerDao extends DAOImpl<SseFlowOwnerRecord, SseFlowOwner, String> {

    /**
     * Create a new SseFlowOwnerDao without any configuration
     */
    public SseFlowOwnerDao() {
        // Queries can run only after a Configuration is attached with the inherited
        // setConfiguration.
        super(com.calvitra.documentstore.db.tables.SseFlowOwner.SSE_FLOW_OWNER, SseFlowOwner.class);
    }

    /**
     * Create a new SseFlowOwnerDao with an attached configuration
     */
    public SseFlowOwnerDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.SseFlowOwner.SSE_FLOW_OWNER, SseFlowOwner.class, configuration);
    }

    @Override
    public String getId(SseFlowOwner object) {
        // flow_id also serves as the key that the inherited findById, deleteById, update and
        // exists match on. If a pojo's flow id changes, those calls will match it against a
        // different row.
        return object.getFlowId();
    }

    /**
     * Fetch records that have <code>flow_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseFlowOwner> fetchRangeOfFlowId(String lowerInclusive, String upperInclusive) {
        // A null lower bound turns the condition into flow_id <= upper, and a null upper bound
        // turns it into flow_id >= lower. Text ordering follows the database collation.
        return fetchRange(com.calvitra.documentstore.db.tables.SseFlowOwner.SSE_FLOW_OWNER.FLOW_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>flow_id IN (values)</code>
     */
    public List<SseFlowOwner> fetchByFlowId(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseFlowOwner.SSE_FLOW_OWNER.FLOW_ID, values);
    }

    /**
     * Fetch a unique record that has <code>flow_id = value</code>
     */
    public SseFlowOwner fetchOneByFlowId(String value) {
        // Returns null when no owner row exists for the flow id, and throws if more than one row
        // matches.
        return fetchOne(com.calvitra.documentstore.db.tables.SseFlowOwner.SSE_FLOW_OWNER.FLOW_ID, value);
    }

    /**
     * Fetch a unique record that has <code>flow_id = value</code>
     */
    public Optional<SseFlowOwner> fetchOptionalByFlowId(String value) {
        // An absent row becomes an empty Optional here instead of null.
        return fetchOptional(com.calvitra.documentstore.db.tables.SseFlowOwner.SSE_FLOW_OWNER.FLOW_ID, value);
    }

    /**
     * Fetch records that have <code>username BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseFlowOwner> fetchRangeOfUsername(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseFlowOwner.SSE_FLOW_OWNER.USERNAME, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>username IN (values)</code>
     */
    public List<SseFlowOwner> fetchByUsername(String... values) {
        // Returns a list because username is not looked up as a unique value. With no arguments
        // the IN list is empty and no rows come back.
        return fetch(com.calvitra.documentstore.db.tables.SseFlowOwner.SSE_FLOW_OWNER.USERNAME, values);
    }

    /**
     * Fetch records that have <code>workspace_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseFlowOwner> fetchRangeOfWorkspaceId(Integer lowerInclusive, Integer upperInclusive) {
        // For example, fetchRangeOfWorkspaceId(10, 12) returns rows in workspaces 10, 11 and 12.
        return fetchRange(com.calvitra.documentstore.db.tables.SseFlowOwner.SSE_FLOW_OWNER.WORKSPACE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>workspace_id IN (values)</code>
     */
    public List<SseFlowOwner> fetchByWorkspaceId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseFlowOwner.SSE_FLOW_OWNER.WORKSPACE_ID, values);
    }

    /**
     * Fetch records that have <code>created_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseFlowOwner> fetchRangeOfCreatedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseFlowOwner.SSE_FLOW_OWNER.CREATED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_at IN (values)</code>
     */
    public List<SseFlowOwner> fetchByCreatedAt(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseFlowOwner.SSE_FLOW_OWNER.CREATED_AT, values);
    }

    /**
     * Fetch records that have <code>last_used_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseFlowOwner> fetchRangeOfLastUsedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // Passing only an upper bound, as in fetchRangeOfLastUsedAt(null, cutoff), selects rows
        // last used at or before cutoff.
        return fetchRange(com.calvitra.documentstore.db.tables.SseFlowOwner.SSE_FLOW_OWNER.LAST_USED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>last_used_at IN (values)</code>
     */
    public List<SseFlowOwner> fetchByLastUsedAt(OffsetDateTime... values) {
        // Each value must equal a stored timestamp exactly, offset-adjusted instant included, for
        // its row to match.
        return fetch(com.calvitra.documentstore.db.tables.SseFlowOwner.SSE_FLOW_OWNER.LAST_USED_AT, values);
    }
}
