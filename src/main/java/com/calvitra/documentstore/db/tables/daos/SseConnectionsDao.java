/*
 * Reads rows of the sse_connections table as SseConnections objects through jOOQ's DAOImpl, using
 * the table reference and pojo class given to the superclass. Each column has an inclusive BETWEEN
 * range finder and an IN list finder, and id and connection_id also get single-row finders through
 * fetchOne and fetchOptional. Timestamps here are LocalDateTime, so ranges compare wall-clock
 * values without any offset.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.SseConnections;
import com.calvitra.documentstore.db.tables.records.SseConnectionsRecord;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * Data Access Object for table sse_connections
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class SseConnectionsDao extends DAOImpl<SseConnectionsRecord, SseConnections, Integer> {

    /**
     * Create a new SseConnectionsDao without any configuration
     */
    public SseConnectionsDao() {
        // As with the no-argument ShreddingTemplatesDao, a configuration must be set before any
        // query runs.
        super(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS, SseConnections.class);
    }

    /**
     * Create a new SseConnectionsDao with an attached configuration
     */
    public SseConnectionsDao(Configuration configuration) {
        // Ready to query at once through the given configuration.
        super(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS, SseConnections.class, configuration);
    }

    // The superclass uses this numeric id, not connection_id, as the key when it works with whole
    // pojos.
    @Override
    public Integer getId(SseConnections object) {
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<SseConnections> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<SseConnections> fetchById(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public SseConnections fetchOneById(Integer value) {
        // fetchOne returns null when no row matches and throws when more than one row does.
        return fetchOne(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<SseConnections> fetchOptionalById(Integer value) {
        return fetchOptional(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS.ID, value);
    }

    /**
     * Fetch records that have <code>connection_id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<SseConnections> fetchRangeOfConnectionId(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS.CONNECTION_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>connection_id IN (values)</code>
     */
    public List<SseConnections> fetchByConnectionId(String... values) {
        // Returns a list even for a single value, so one connection comes back as a one-element
        // list.
        return fetch(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS.CONNECTION_ID, values);
    }

    /**
     * Fetch a unique record that has <code>connection_id = value</code>
     */
    public SseConnections fetchOneByConnectionId(String value) {
        // This lookup depends on connection_id holding distinct values; if two rows shared one,
        // fetchOne would throw rather than pick either.
        return fetchOne(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS.CONNECTION_ID, value);
    }

    /**
     * Fetch a unique record that has <code>connection_id = value</code>
     */
    public Optional<SseConnections> fetchOptionalByConnectionId(String value) {
        // An unknown connection gives an empty Optional, so callers can branch with isPresent or
        // orElse instead of testing for null.
        return fetchOptional(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS.CONNECTION_ID, value);
    }

    /**
     * Fetch records that have <code>user_id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<SseConnections> fetchRangeOfUserId(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS.USER_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>user_id IN (values)</code>
     */
    public List<SseConnections> fetchByUserId(String... values) {
        // Returns all rows for the given users whether active or not, since this call filters on
        // user_id alone.
        return fetch(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS.USER_ID, values);
    }

    /**
     * Fetch records that have <code>instance_id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<SseConnections> fetchRangeOfInstanceId(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS.INSTANCE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>instance_id IN (values)</code>
     */
    public List<SseConnections> fetchByInstanceId(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS.INSTANCE_ID, values);
    }

    /**
     * Fetch records that have <code>flow_id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<SseConnections> fetchRangeOfFlowId(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS.FLOW_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>flow_id IN (values)</code>
     */
    public List<SseConnections> fetchByFlowId(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS.FLOW_ID, values);
    }

    /**
     * Fetch records that have <code>is_active BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<SseConnections> fetchRangeOfIsActive(Boolean lowerInclusive, Boolean upperInclusive) {
        // With (true, true) only rows marked active are returned; a row whose is_active is NULL is
        // excluded by BETWEEN whatever the bounds.
        return fetchRange(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS.IS_ACTIVE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>is_active IN (values)</code>
     */
    public List<SseConnections> fetchByIsActive(Boolean... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS.IS_ACTIVE, values);
    }

    /**
     * Fetch records that have <code>created_at BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<SseConnections> fetchRangeOfCreatedAt(LocalDateTime lowerInclusive, LocalDateTime upperInclusive) {
        // LocalDateTime carries no offset, so bounds are compared as plain date-times; (10:00,
        // 10:05) on one day includes both endpoints and must be expressed in the same clock as the
        // stored values.
        return fetchRange(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS.CREATED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_at IN (values)</code>
     */
    public List<SseConnections> fetchByCreatedAt(LocalDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS.CREATED_AT, values);
    }

    /**
     * Fetch records that have <code>last_heartbeat BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseConnections> fetchRangeOfLastHeartbeat(LocalDateTime lowerInclusive, LocalDateTime upperInclusive) {
        // An inclusive upper bound such as "now minus 30 seconds" returns connections whose latest
        // heartbeat is at least that old; a row with a NULL heartbeat falls outside every range.
        return fetchRange(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS.LAST_HEARTBEAT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>last_heartbeat IN (values)</code>
     */
    public List<SseConnections> fetchByLastHeartbeat(LocalDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS.LAST_HEARTBEAT, values);
    }

    /**
     * Fetch records that have <code>closed_at BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<SseConnections> fetchRangeOfClosedAt(LocalDateTime lowerInclusive, LocalDateTime upperInclusive) {
        // Connections still open, whose closed_at is NULL, never fall inside a closed_at range, so
        // this finds only connections closed within the window.
        return fetchRange(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS.CLOSED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>closed_at IN (values)</code>
     */
    public List<SseConnections> fetchByClosedAt(LocalDateTime... values) {
        // An IN match needs exact equality with the stored timestamp, so the values usually come
        // from earlier reads rather than from a computed time.
        return fetch(com.calvitra.documentstore.db.tables.SseConnections.SSE_CONNECTIONS.CLOSED_AT, values);
    }
}
