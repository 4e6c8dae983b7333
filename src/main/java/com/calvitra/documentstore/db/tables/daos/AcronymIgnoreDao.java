/*
 * Gives typed read access to the ACRONYM_IGNORE table and maps each row to an AcronymIgnore pojo
 * keyed by an Integer id. Every finder passes one column constant of that table to the inherited
 * DAOImpl helpers. fetchRange turns two bounds into an inclusive BETWEEN, fetch turns the varargs
 * into an IN list, and fetchOne and fetchOptional expect at most one match. Inserts, updates and
 * deletes come from DAOImpl and find the row through getId. The class keeps no state of its own,
 * so queries need a jOOQ Configuration, given through the second constructor or set later with
 * setConfiguration.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.AcronymIgnore;
import com.calvitra.documentstore.db.tables.records.AcronymIgnoreRecord;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.JSONB;
import org.jooq.impl.DAOImpl;

/**
 * The type parameters bind AcronymIgnoreRecord rows to AcronymIgnore pojos and fix the key type to
 * Integer, which getId must return.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class AcronymIgnoreDao extends DAOImpl<AcronymIgnoreRecord, AcronymIgnore, Integer> {

    /**
     * Create a new AcronymIgnoreDao without any configuration
     */
    public AcronymIgnoreDao() {
        // No configuration is attached here, so one has to be set on the DAO before any finder
        // runs a query.
        super(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE, com.calvitra.documentstore.db.tables.pojos.AcronymIgnore.class);
    }

    /**
     * Create a new AcronymIgnoreDao with an attached configuration
     */
    public AcronymIgnoreDao(Configuration configuration) {
        // The table constant and pojo class tell DAOImpl which columns to select and how to map
        // each row. The configuration supplies the connection and SQL dialect that every query
        // below uses.
        super(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE, com.calvitra.documentstore.db.tables.pojos.AcronymIgnore.class, configuration);
    }

    @Override
    public Integer getId(AcronymIgnore object) {
        // DAOImpl reads the primary key through this method when it builds the WHERE clause for
        // update, delete and exists calls on a pojo.
        return object.getId();
    }

    /**
     * Fetch records that have <code>workspace_id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<AcronymIgnore> fetchRangeOfWorkspaceId(Integer lowerInclusive, Integer upperInclusive) {
        // Both bounds are inclusive, so fetchRangeOfWorkspaceId(3, 5) returns rows for workspaces
        // 3, 4 and 5. With the lower bound above the upper, as in (5, 3), SQL BETWEEN matches
        // nothing.
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.WORKSPACE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>workspace_id IN (values)</code>
     */
    public List<AcronymIgnore> fetchByWorkspaceId(Integer... values) {
        // Each value is matched by equality, and a repeated value adds no extra rows:
        // fetchByWorkspaceId(7, 7) returns the same rows as fetchByWorkspaceId(7).
        return fetch(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.WORKSPACE_ID, values);
    }

    /**
     * Fetch records that have <code>ignore_list BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<AcronymIgnore> fetchRangeOfIgnoreList(JSONB[] lowerInclusive, JSONB[] upperInclusive) {
        // The bounds are whole JSONB arrays, so rows are compared by the database's ordering for
        // that array type.
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.IGNORE_LIST, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>ignore_list IN (values)</code>
     */
    public List<AcronymIgnore> fetchByIgnoreList(JSONB[]... values) {
        // Each varargs element is itself a JSONB array. A row matches only when its whole
        // ignore_list equals one of the given arrays, element for element.
        return fetch(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.IGNORE_LIST, values);
    }

    /**
     * Fetch records that have <code>updated_by BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<AcronymIgnore> fetchRangeOfUpdatedBy(String lowerInclusive, String upperInclusive) {
        // String bounds follow the database collation, so fetchRangeOfUpdatedBy("a", "c") includes
        // "c" itself but not "ca", which sorts after it.
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.UPDATED_BY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>updated_by IN (values)</code>
     */
    public List<AcronymIgnore> fetchByUpdatedBy(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.UPDATED_BY, values);
    }

    /**
     * Fetch records that have <code>last_updated BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<AcronymIgnore> fetchRangeOfLastUpdated(LocalDateTime lowerInclusive, LocalDateTime upperInclusive) {
        // Both timestamps are inclusive. A range that ends at midnight also returns rows stamped
        // exactly at that midnight, and a following range that starts there returns them again.
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.LAST_UPDATED, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>last_updated IN (values)</code>
     */
    public List<AcronymIgnore> fetchByLastUpdated(LocalDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.LAST_UPDATED, values);
    }

    /**
     * Fetch records that have <code>locked BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<AcronymIgnore> fetchRangeOfLocked(Boolean lowerInclusive, Boolean upperInclusive) {
        // Booleans order false before true, so the range (false, true) covers every non-null
        // value. Rows whose locked is NULL are never returned, because BETWEEN on NULL is not
        // true.
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.LOCKED, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>locked IN (values)</code>
     */
    public List<AcronymIgnore> fetchByLocked(Boolean... values) {
        // fetchByLocked(true) returns only rows whose locked is true. A NULL in locked matches
        // neither true nor false, because IN compares by equality.
        return fetch(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.LOCKED, values);
    }

    /**
     * Fetch records that have <code>hash BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<AcronymIgnore> fetchRangeOfHash(String lowerInclusive, String upperInclusive) {
        // The range follows the same collation rules as the other string columns, so both end
        // values are included when a hash equals them exactly.
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.HASH, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>hash IN (values)</code>
     */
    public List<AcronymIgnore> fetchByHash(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.HASH, values);
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<AcronymIgnore> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        // Gaps in the id sequence just mean fewer rows: fetchRangeOfId(1, 10) can return anywhere
        // from zero to ten pojos.
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<AcronymIgnore> fetchById(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public AcronymIgnore fetchOneById(Integer value) {
        // Returns null when no row has this id. The id column is the key that getId reads, so a
        // second match is not expected, and jOOQ's fetchOne throws if more than one row turns up.
        return fetchOne(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<AcronymIgnore> fetchOptionalById(Integer value) {
        // Performs the same lookup as fetchOneById, but a missing row comes back as an empty
        // Optional instead of null.
        return fetchOptional(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.ID, value);
    }

    /**
     * Fetch records that have <code>name BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<AcronymIgnore> fetchRangeOfName(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.NAME, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>name IN (values)</code>
     */
    public List<AcronymIgnore> fetchByName(String... values) {
        // Names must match exactly as stored, so a name that differs only in case is a different
        // value under a case-sensitive collation.
        return fetch(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.NAME, values);
    }

    /**
     * Fetch records that have <code>description BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<AcronymIgnore> fetchRangeOfDescription(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.DESCRIPTION, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>description IN (values)</code>
     */
    public List<AcronymIgnore> fetchByDescription(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.DESCRIPTION, values);
    }

    /**
     * Fetch records that have <code>created_by BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<AcronymIgnore> fetchRangeOfCreatedBy(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.CREATED_BY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_by IN (values)</code>
     */
    public List<AcronymIgnore> fetchByCreatedBy(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.CREATED_BY, values);
    }

    /**
     * Fetch records that have <code>created_on BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<AcronymIgnore> fetchRangeOfCreatedOn(LocalDateTime lowerInclusive, LocalDateTime upperInclusive) {
        // Like last_updated, both creation-time bounds are inclusive.
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.CREATED_ON, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_on IN (values)</code>
     */
    public List<AcronymIgnore> fetchByCreatedOn(LocalDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.CREATED_ON, values);
    }

    /**
     * Fetch records that have <code>locked_by BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<AcronymIgnore> fetchRangeOfLockedBy(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.LOCKED_BY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>locked_by IN (values)</code>
     */
    public List<AcronymIgnore> fetchByLockedBy(String... values) {
        // Returns every row whose locked_by equals one of the values, whatever the locked flag
        // holds.
        return fetch(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.LOCKED_BY, values);
    }

    /**
     * Fetch records that have <code>is_default BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<AcronymIgnore> fetchRangeOfIsDefault(Boolean lowerInclusive, Boolean upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.IS_DEFAULT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>is_default IN (values)</code>
     */
    public List<AcronymIgnore> fetchByIsDefault(Boolean... values) {
        // Unlike fetchOneById, this can return any number of rows, for example every row where
        // is_default is true.
        return fetch(com.calvitra.documentstore.db.tables.AcronymIgnore.ACRONYM_IGNORE.IS_DEFAULT, values);
    }
}
