/*
 * Reads and writes the SSE_SUBSCRIPTION table as SseSubscription objects through jOOQ's DAOImpl,
 * keyed by the UUID subscription id that getId returns. Each method issues one SELECT on the table
 * filtered by a single column, either an inclusive range whose null bounds are dropped or an IN
 * list of values, and maps the rows to new objects. Both subscription_id and connection_id also
 * have single-row lookups, while run_id, user_id and the other columns return lists. The DAO keeps
 * no state beyond its Configuration, which must be set before any query runs.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.SseSubscription;
import com.calvitra.documentstore.db.tables.records.SseSubscriptionRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * The UUID key type must agree with getId; DAOImpl's findById, existsById and deleteById take
 * subscription ids.
 */
@SuppressWarnings({"this-escape", "all"})
public class SseSubscriptionDao extends DAOImpl<SseSubscriptionRecord, SseSubscription, java.util.UUID> {

    /**
     * Create a new SseSubscriptionDao without any configuration
     */
    public SseSubscriptionDao() {
        // Queries cannot execute until a Configuration is attached later through setConfiguration.
        super(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION, SseSubscription.class);
    }

    /**
     * Create a new SseSubscriptionDao with an attached configuration
     */
    public SseSubscriptionDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION, SseSubscription.class, configuration);
    }

    @Override
    public java.util.UUID getId(SseSubscription object) {
        // The subscription id, not the connection id, identifies the row when DAOImpl acts on an
        // object, even though connection_id also has single-row lookups below.
        return object.getSubscriptionId();
    }

    /**
     * Fetch records that have <code>subscription_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseSubscription> fetchRangeOfSubscriptionId(java.util.UUID lowerInclusive, java.util.UUID upperInclusive) {
        // Bounds are compared by the database's UUID ordering, while Java's UUID.compareTo
        // compares signed halves and can order the same ids differently, so a range picked from
        // Java-sorted UUIDs may not line up.
        return fetchRange(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.SUBSCRIPTION_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>subscription_id IN (values)</code>
     */
    public List<SseSubscription> fetchBySubscriptionId(java.util.UUID... values) {
        // An empty argument list renders an always-false condition, giving an empty list rather
        // than every subscription.
        return fetch(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.SUBSCRIPTION_ID, values);
    }

    /**
     * Fetch a unique record that has <code>subscription_id = value</code>
     */
    public SseSubscription fetchOneBySubscriptionId(java.util.UUID value) {
        // Returns null when no subscription has this id; jOOQ raises TooManyRowsException if more
        // than one row matches.
        return fetchOne(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.SUBSCRIPTION_ID, value);
    }

    /**
     * Fetch a unique record that has <code>subscription_id = value</code>
     */
    public Optional<SseSubscription> fetchOptionalBySubscriptionId(java.util.UUID value) {
        return fetchOptional(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.SUBSCRIPTION_ID, value);
    }

    /**
     * Fetch records that have <code>connection_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseSubscription> fetchRangeOfConnectionId(String lowerInclusive, String upperInclusive) {
        // Connection ids compare as text under the column's collation, so ("a", "b") includes
        // "abc" but not "ba".
        return fetchRange(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.CONNECTION_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>connection_id IN (values)</code>
     */
    public List<SseSubscription> fetchByConnectionId(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.CONNECTION_ID, values);
    }

    /**
     * Fetch a unique record that has <code>connection_id = value</code>
     */
    public SseSubscription fetchOneByConnectionId(String value) {
        // Looks up by connection id instead of subscription id; null means no match, and more than
        // one matching row raises TooManyRowsException.
        return fetchOne(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.CONNECTION_ID, value);
    }

    /**
     * Fetch a unique record that has <code>connection_id = value</code>
     */
    public Optional<SseSubscription> fetchOptionalByConnectionId(String value) {
        // Optional form of the connection lookup, empty when no row matches, which suits orElse or
        // orElseThrow chains.
        return fetchOptional(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.CONNECTION_ID, value);
    }

    /**
     * Fetch records that have <code>run_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseSubscription> fetchRangeOfRunId(java.util.UUID lowerInclusive, java.util.UUID upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.RUN_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>run_id IN (values)</code>
     */
    public List<SseSubscription> fetchByRunId(java.util.UUID... values) {
        // Returns every subscription attached to the given runs, possibly several per run; no
        // ORDER BY is added, so the list order is not fixed.
        return fetch(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.RUN_ID, values);
    }

    /**
     * Fetch records that have <code>workspace_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseSubscription> fetchRangeOfWorkspaceId(Integer lowerInclusive, Integer upperInclusive) {
        // Integer bounds are inclusive: (3, 5) returns subscriptions in workspaces 3, 4 and 5, and
        // (3, null) becomes workspace_id >= 3.
        return fetchRange(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.WORKSPACE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>workspace_id IN (values)</code>
     */
    public List<SseSubscription> fetchByWorkspaceId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.WORKSPACE_ID, values);
    }

    /**
     * Fetch records that have <code>user_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseSubscription> fetchRangeOfUserId(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.USER_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>user_id IN (values)</code>
     */
    public List<SseSubscription> fetchByUserId(String... values) {
        // Several users are resolved in one IN query; a null among the values matches no row,
        // since SQL IN compares with =.
        return fetch(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.USER_ID, values);
    }

    /**
     * Fetch records that have <code>instance_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseSubscription> fetchRangeOfInstanceId(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.INSTANCE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>instance_id IN (values)</code>
     */
    public List<SseSubscription> fetchByInstanceId(String... values) {
        // fetchByInstanceId(a, b) selects subscriptions on either instance in one query; repeating
        // a value does not repeat rows.
        return fetch(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.INSTANCE_ID, values);
    }

    /**
     * Fetch records that have <code>flow_type BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseSubscription> fetchRangeOfFlowType(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.FLOW_TYPE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>flow_type IN (values)</code>
     */
    public List<SseSubscription> fetchByFlowType(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.FLOW_TYPE, values);
    }

    /**
     * Fetch records that have <code>status BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseSubscription> fetchRangeOfStatus(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.STATUS, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>status IN (values)</code>
     */
    public List<SseSubscription> fetchByStatus(String... values) {
        // A NULL status is never matched by IN; such rows appear only through a range call with
        // both bounds null, which applies no filter and returns every row.
        return fetch(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.STATUS, values);
    }

    /**
     * Fetch records that have <code>initial_sequence BETWEEN lowerInclusive
     * AND upperInclusive</code>
     */
    public List<SseSubscription> fetchRangeOfInitialSequence(Long lowerInclusive, Long upperInclusive) {
        // Both ends are inclusive: (0L, 5L) matches initial sequences 0 through 5, six values in
        // all.
        return fetchRange(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.INITIAL_SEQUENCE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>initial_sequence IN (values)</code>
     */
    public List<SseSubscription> fetchByInitialSequence(Long... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.INITIAL_SEQUENCE, values);
    }

    /**
     * Fetch records that have <code>last_written_sequence BETWEEN
     * lowerInclusive AND upperInclusive</code>
     */
    public List<SseSubscription> fetchRangeOfLastWrittenSequence(Long lowerInclusive, Long upperInclusive) {
        // fetchRangeOfLastWrittenSequence(null, 99L) becomes last_written_sequence <= 99 and
        // leaves out rows where the column is NULL.
        return fetchRange(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.LAST_WRITTEN_SEQUENCE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>last_written_sequence IN (values)</code>
     */
    public List<SseSubscription> fetchByLastWrittenSequence(Long... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.LAST_WRITTEN_SEQUENCE, values);
    }

    /**
     * Fetch records that have <code>created_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseSubscription> fetchRangeOfCreatedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // Inclusive at both ends, so adjacent windows sharing a boundary instant both return a
        // subscription created exactly at that instant.
        return fetchRange(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.CREATED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_at IN (values)</code>
     */
    public List<SseSubscription> fetchByCreatedAt(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.CREATED_AT, values);
    }

    /**
     * Fetch records that have <code>lease_expires_at BETWEEN lowerInclusive
     * AND upperInclusive</code>
     */
    public List<SseSubscription> fetchRangeOfLeaseExpiresAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // fetchRangeOfLeaseExpiresAt(null, now) selects leases ending at or before now, and (now,
        // null) selects those ending at or after now, so a lease ending exactly at now appears in
        // both.
        return fetchRange(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.LEASE_EXPIRES_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>lease_expires_at IN (values)</code>
     */
    public List<SseSubscription> fetchByLeaseExpiresAt(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.LEASE_EXPIRES_AT, values);
    }

    /**
     * Fetch records that have <code>closed_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseSubscription> fetchRangeOfClosedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // Rows with no closed_at are left out whenever either bound is given; with both bounds
        // null no filter is applied and every subscription is returned.
        return fetchRange(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.CLOSED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>closed_at IN (values)</code>
     */
    public List<SseSubscription> fetchByClosedAt(OffsetDateTime... values) {
        // Timestamp matching is exact, so a value that differs from the stored one by any fraction
        // of a second does not match.
        return fetch(com.calvitra.documentstore.db.tables.SseSubscription.SSE_SUBSCRIPTION.CLOSED_AT, values);
    }
}
