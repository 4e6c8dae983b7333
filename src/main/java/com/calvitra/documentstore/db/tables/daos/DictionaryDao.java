/*
 * Reads dictionary rows through jOOQ and returns them as Dictionary objects, with an exact-match
 * finder and an inclusive range finder for every column. All finders delegate to DAOImpl's fetch
 * and fetchRange with a generated column constant. jOOQ builds and runs the SQL against the
 * Configuration held by the DAO. getId exposes the integer primary key that the inherited delete
 * and existence methods depend on.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.Dictionary;
import com.calvitra.documentstore.db.tables.records.DictionaryRecord;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

public class DictionaryDao extends DAOImpl<DictionaryRecord, Dictionary, Integer> {

    public DictionaryDao() {
        super(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY, Dictionary.class);
    }

    public DictionaryDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY, Dictionary.class, configuration);
    }

    /**
     * The inherited delete and exists calls look rows up by this key, so it must match the ID
     * column of the row the object describes.
     */
    @Override
    public Integer getId(Dictionary object) {
        return object.getId();
    }

    /**
     * For ids, (5, 9) returns rows 5 through 9. Passing null for one bound leaves that side open.
     */
    public List<Dictionary> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.ID, lowerInclusive, upperInclusive);
    }

    public List<Dictionary> fetchById(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.ID, values);
    }

    /**
     * Primary-key lookup: returns null when the id is absent and a single Dictionary otherwise.
     */
    public Dictionary fetchOneById(Integer value) {
        return fetchOne(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.ID, value);
    }

    public Optional<Dictionary> fetchOptionalById(Integer value) {
        return fetchOptional(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.ID, value);
    }

    public List<Dictionary> fetchRangeOfName(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.NAME, lowerInclusive, upperInclusive);
    }

    public List<Dictionary> fetchByName(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.NAME, values);
    }

    /**
     * Both timestamps are inclusive and are passed as LocalDateTime, with no zone or offset
     * attached to the bounds.
     */
    public List<Dictionary> fetchRangeOfCreated(LocalDateTime lowerInclusive, LocalDateTime upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.CREATED, lowerInclusive, upperInclusive);
    }

    public List<Dictionary> fetchByCreated(LocalDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.CREATED, values);
    }

    public List<Dictionary> fetchRangeOfUpdated(LocalDateTime lowerInclusive, LocalDateTime upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.UPDATED, lowerInclusive, upperInclusive);
    }

    public List<Dictionary> fetchByUpdated(LocalDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.UPDATED, values);
    }

    public List<Dictionary> fetchRangeOfUpdatedBy(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.UPDATED_BY, lowerInclusive, upperInclusive);
    }

    public List<Dictionary> fetchByUpdatedBy(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.UPDATED_BY, values);
    }

    /**
     * On this boolean column, (true, true) matches only locked rows. Rows where the value is NULL
     * are excluded whenever a bound is given.
     */
    public List<Dictionary> fetchRangeOfLocked(Boolean lowerInclusive, Boolean upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.LOCKED, lowerInclusive, upperInclusive);
    }

    /**
     * fetchByLocked(true) lists locked dictionaries. Passing both true and false still leaves out
     * rows whose value is NULL.
     */
    public List<Dictionary> fetchByLocked(Boolean... values) {
        return fetch(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.LOCKED, values);
    }

    /**
     * Comment and description ranges compare text by the database collation, not by Java's String
     * ordering.
     */
    public List<Dictionary> fetchRangeOfComment(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.COMMENT, lowerInclusive, upperInclusive);
    }

    public List<Dictionary> fetchByComment(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.COMMENT, values);
    }

    /**
     * Nothing here checks that a workspace with the given id exists; an unknown id just yields an
     * empty list.
     */
    public List<Dictionary> fetchRangeOfWorkspaceId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.WORKSPACE_ID, lowerInclusive, upperInclusive);
    }

    public List<Dictionary> fetchByWorkspaceId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.WORKSPACE_ID, values);
    }

    public List<Dictionary> fetchRangeOfCreatedBy(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.CREATED_BY, lowerInclusive, upperInclusive);
    }

    public List<Dictionary> fetchByCreatedBy(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.CREATED_BY, values);
    }

    public List<Dictionary> fetchRangeOfDescription(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.DESCRIPTION, lowerInclusive, upperInclusive);
    }

    public List<Dictionary> fetchByDescription(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.DESCRIPTION, values);
    }

    /**
     * Rows with a NULL last-used time are left out whenever at least one bound is given. With both
     * bounds null, no filter applies and every row is returned.
     */
    public List<Dictionary> fetchRangeOfLastUsed(LocalDateTime lowerInclusive, LocalDateTime upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.LAST_USED, lowerInclusive, upperInclusive);
    }

    public List<Dictionary> fetchByLastUsed(LocalDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.LAST_USED, values);
    }

    public List<Dictionary> fetchRangeOfHash(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.HASH, lowerInclusive, upperInclusive);
    }

    /**
     * Exact match on the stored hash string. The DAO computes nothing, so the caller must pass the
     * hash in the same form the column holds.
     */
    public List<Dictionary> fetchByHash(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY.HASH, values);
    }
}
