/*
 * Gives typed read and write access to the COLLECTION table through jOOQ's DAOImpl. The base class
 * supplies insert, update, delete and findById, using the Integer key that getId returns. Each
 * fetchBy method turns its varargs into an IN condition on one column. Each fetchRangeOf method
 * turns its two arguments into an inclusive bound on one column. Both kinds map the matching rows
 * into Collection POJOs through the Configuration held by the base class, so a DAO built with the
 * no-argument constructor needs setConfiguration called before its first query.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.Collection;
import com.calvitra.documentstore.db.tables.records.CollectionRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

public class CollectionDao extends DAOImpl<CollectionRecord, Collection, Integer> {

    /**
     * Leaves the configuration unset, so setConfiguration must be called before any fetch or
     * write, because every method below takes its connection from that configuration.
     */
    public CollectionDao() {
        super(com.calvitra.documentstore.db.tables.Collection.COLLECTION, Collection.class);
    }

    /**
     * Binds the DAO to the given Configuration, whose connection and dialect every query below
     * uses.
     */
    public CollectionDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.Collection.COLLECTION, Collection.class, configuration);
    }

    /**
     * DAOImpl reads a POJO's key through this when it updates, deletes or checks existence by
     * POJO, so the id must be set on objects passed to those methods.
     */
    @Override
    public Integer getId(Collection object) {
        return object.getId();
    }

    /**
     * A null bound drops that side of the condition: (10, 20) gives ID BETWEEN 10 AND 20, (null,
     * 20) gives ID <= 20, (10, null) gives ID >= 10, and both null returns every row.
     */
    public List<Collection> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Collection.COLLECTION.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Returns rows whose id is among the given values; repeating a value in the array does not
     * repeat a row, because SQL IN matches each row at most once.
     */
    public List<Collection> fetchById(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.Collection.COLLECTION.ID, values);
    }

    /**
     * Returns null when no row has this id, and jOOQ throws if more than one row does.
     */
    public Collection fetchOneById(Integer value) {
        return fetchOne(com.calvitra.documentstore.db.tables.Collection.COLLECTION.ID, value);
    }

    /**
     * Runs the same lookup as fetchOneById but reports a miss as an empty Optional instead of
     * null.
     */
    public Optional<Collection> fetchOptionalById(Integer value) {
        return fetchOptional(com.calvitra.documentstore.db.tables.Collection.COLLECTION.ID, value);
    }

    /**
     * String bounds compare under the database collation, so ("a", "m") includes "m" itself but
     * not "ma".
     */
    public List<Collection> fetchRangeOfTitle(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Collection.COLLECTION.TITLE, lowerInclusive, upperInclusive);
    }

    public List<Collection> fetchByTitle(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.Collection.COLLECTION.TITLE, values);
    }

    public List<Collection> fetchRangeOfDescription(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Collection.COLLECTION.DESCRIPTION, lowerInclusive, upperInclusive);
    }

    public List<Collection> fetchByDescription(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.Collection.COLLECTION.DESCRIPTION, values);
    }

    public List<Collection> fetchRangeOfStatus(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Collection.COLLECTION.STATUS, lowerInclusive, upperInclusive);
    }

    public List<Collection> fetchByStatus(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.Collection.COLLECTION.STATUS, values);
    }

    /**
     * Both timestamp bounds are inclusive, so a row created exactly at upperInclusive is returned.
     */
    public List<Collection> fetchRangeOfCreated(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Collection.COLLECTION.CREATED, lowerInclusive, upperInclusive);
    }

    public List<Collection> fetchByCreated(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.Collection.COLLECTION.CREATED, values);
    }

    public List<Collection> fetchRangeOfLastUpdated(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Collection.COLLECTION.LAST_UPDATED, lowerInclusive, upperInclusive);
    }

    public List<Collection> fetchByLastUpdated(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.Collection.COLLECTION.LAST_UPDATED, values);
    }

    public List<Collection> fetchRangeOfWorkspaceUserId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Collection.COLLECTION.WORKSPACE_USER_ID, lowerInclusive, upperInclusive);
    }

    public List<Collection> fetchByWorkspaceUserId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.Collection.COLLECTION.WORKSPACE_USER_ID, values);
    }

    public List<Collection> fetchRangeOfVisibility(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Collection.COLLECTION.VISIBILITY, lowerInclusive, upperInclusive);
    }

    public List<Collection> fetchByVisibility(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.Collection.COLLECTION.VISIBILITY, values);
    }

    public List<Collection> fetchRangeOfLastUpdatedBy(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Collection.COLLECTION.LAST_UPDATED_BY, lowerInclusive, upperInclusive);
    }

    public List<Collection> fetchByLastUpdatedBy(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.Collection.COLLECTION.LAST_UPDATED_BY, values);
    }

    public List<Collection> fetchRangeOfCreatedByWorkspaceUserId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Collection.COLLECTION.CREATED_BY_WORKSPACE_USER_ID, lowerInclusive, upperInclusive);
    }

    public List<Collection> fetchByCreatedByWorkspaceUserId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.Collection.COLLECTION.CREATED_BY_WORKSPACE_USER_ID, values);
    }

    public List<Collection> fetchRangeOfCreatedByName(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Collection.COLLECTION.CREATED_BY_NAME, lowerInclusive, upperInclusive);
    }

    public List<Collection> fetchByCreatedByName(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.Collection.COLLECTION.CREATED_BY_NAME, values);
    }

    /**
     * Because false sorts before true in SQL, (false, true) returns every row with a non-null
     * value and (true, true) returns only locked rows; null bounds widen the range as in
     * fetchRangeOfId.
     */
    public List<Collection> fetchRangeOfLocked(Boolean lowerInclusive, Boolean upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Collection.COLLECTION.LOCKED, lowerInclusive, upperInclusive);
    }

    public List<Collection> fetchByLocked(Boolean... values) {
        return fetch(com.calvitra.documentstore.db.tables.Collection.COLLECTION.LOCKED, values);
    }

    public List<Collection> fetchRangeOfLockedBy(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Collection.COLLECTION.LOCKED_BY, lowerInclusive, upperInclusive);
    }

    /**
     * IN compares with plain equality, so no pattern or prefix matching happens here.
     */
    public List<Collection> fetchByLockedBy(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.Collection.COLLECTION.LOCKED_BY, values);
    }
}
