/*
 * Loads and stores style guide rows as StyleGuide objects, keyed by a single integer id and also
 * carrying a UUID, workspace id, name, default and lock flags, language, description and audit
 * columns. Each finder names one column of the STYLE_GUIDE table and hands it to an inherited
 * DAOImpl helper: fetch for IN lists, fetchRange for inclusive ranges, and fetchOne or
 * fetchOptional for single-row lookups. All of them run through the attached Configuration and map
 * every result row to a StyleGuide, while getId supplies the key that the inherited update, delete
 * and lookup methods use.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.StyleGuide;
import com.calvitra.documentstore.db.tables.records.StyleGuideRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * With Integer as the key type, the inherited findById, existsById and deleteById take the id
 * column value on its own.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class StyleGuideDao extends DAOImpl<StyleGuideRecord, StyleGuide, Integer> {

    /**
     * Create a new StyleGuideDao without any configuration
     */
    public StyleGuideDao() {
        // Nothing is attached here, so a Configuration has to be supplied through setConfiguration
        // before calling any query method, or they have no connection to run on.
        super(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE, com.calvitra.documentstore.db.tables.pojos.StyleGuide.class);
    }

    /**
     * Create a new StyleGuideDao with an attached configuration
     */
    public StyleGuideDao(Configuration configuration) {
        // Every query method takes its connection and SQL dialect from this configuration.
        super(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE, com.calvitra.documentstore.db.tables.pojos.StyleGuide.class, configuration);
    }

    @Override
    public Integer getId(com.calvitra.documentstore.db.tables.pojos.StyleGuide object) {
        // The inherited delete(object) passes this value to deleteById, so if an object's id is
        // changed after loading, deleting it removes the row with the new id.
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        // Both ends are inclusive: (10, 12) returns at most the three rows with ids 10, 11 and 12,
        // while (12, 10) returns none.
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchById(Integer... values) {
        // Duplicate ids do not repeat rows, and the result order comes from the database, not from
        // the order of values.
        return fetch(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public com.calvitra.documentstore.db.tables.pojos.StyleGuide fetchOneById(Integer value) {
        // Because id is the primary key, at most one row can match; when none does, jOOQ's
        // fetchOne returns null, so callers must check for it.
        return fetchOne(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchOptionalById(Integer value) {
        // Runs the same query as fetchOneById but gives an empty Optional in place of null when no
        // row has the id.
        return fetchOptional(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.ID, value);
    }

    /**
     * Fetch records that have
     * <code>style_guide_uuid BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchRangeOfStyleGuideUuid(UUID lowerInclusive, UUID upperInclusive) {
        // Ordering follows the database's comparison of uuid values, which need not agree with
        // UUID.compareTo in Java, since that compares the two halves as signed longs.
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.STYLE_GUIDE_UUID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>style_guide_uuid IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchByStyleGuideUuid(UUID... values) {
        // Unlike the integer id, the UUID can be looked up without knowing the row's numeric key;
        // several UUIDs give one combined list.
        return fetch(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.STYLE_GUIDE_UUID, values);
    }

    /**
     * Fetch a unique record that has <code>style_guide_uuid = value</code>
     */
    public com.calvitra.documentstore.db.tables.pojos.StyleGuide fetchOneByStyleGuideUuid(UUID value) {
        // jOOQ's fetchOne throws when more than one row matches, so this lookup depends on
        // style_guide_uuid holding distinct values; no match gives null.
        return fetchOne(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.STYLE_GUIDE_UUID, value);
    }

    /**
     * Fetch a unique record that has <code>style_guide_uuid = value</code>
     */
    public Optional<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchOptionalByStyleGuideUuid(UUID value) {
        // Empty Optional when no row carries the UUID; more than one match still throws, as in
        // fetchOneByStyleGuideUuid.
        return fetchOptional(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.STYLE_GUIDE_UUID, value);
    }

    /**
     * Fetch records that have <code>workspace_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchRangeOfWorkspaceId(Integer lowerInclusive, Integer upperInclusive) {
        // Useful only where workspace ids are numbered contiguously; (3, 5) returns the guides of
        // workspaces 3, 4 and 5 in a single list with no grouping.
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.WORKSPACE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>workspace_id IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchByWorkspaceId(Integer... values) {
        // fetchByWorkspaceId(4) lists every style guide in workspace 4, and nothing here narrows
        // that to a single guide per workspace.
        return fetch(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.WORKSPACE_ID, values);
    }

    /**
     * Fetch records that have <code>name BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchRangeOfName(String lowerInclusive, String upperInclusive) {
        // Text is compared under the column's collation, not String.compareTo, and the upper end
        // is inclusive only for exact equality, so with upper bound "Legal" a name such as "Legal
        // Draft" falls outside.
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.NAME, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>name IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchByName(String... values) {
        // Matching is exact equality, so whether case or trailing spaces matter depends on the
        // column's collation and type.
        return fetch(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.NAME, values);
    }

    /**
     * Fetch records that have <code>is_default BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchRangeOfIsDefault(Boolean lowerInclusive, Boolean upperInclusive) {
        // In SQL false sorts before true, so (false, true) returns every row with a non-null
        // is_default, and (true, true) matches fetchByIsDefault(true).
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.IS_DEFAULT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>is_default IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchByIsDefault(Boolean... values) {
        // Rows whose is_default is null are never returned, even when values contains null,
        // because IN compares each value with equality.
        return fetch(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.IS_DEFAULT, values);
    }

    /**
     * Fetch records that have <code>document_language BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchRangeOfDocumentLanguage(String lowerInclusive, String upperInclusive) {
        // Language codes are compared as text, so a range only makes sense for codes that sort
        // together, such as those sharing a prefix.
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.DOCUMENT_LANGUAGE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>document_language IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchByDocumentLanguage(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.DOCUMENT_LANGUAGE, values);
    }

    /**
     * Fetch records that have <code>created_by BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchRangeOfCreatedBy(String lowerInclusive, String upperInclusive) {
        // Creator names compare as text under the column's collation, the same as the name range.
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.CREATED_BY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_by IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchByCreatedBy(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.CREATED_BY, values);
    }

    /**
     * Fetch records that have <code>created_on BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchRangeOfCreatedOn(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // Both ends are inclusive, so two adjacent ranges that share a boundary instant each
        // return a row stamped exactly on it.
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.CREATED_ON, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_on IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchByCreatedOn(OffsetDateTime... values) {
        // A row matches only when its stored timestamp equals one of the values exactly, down to
        // the column's precision.
        return fetch(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.CREATED_ON, values);
    }

    /**
     * Fetch records that have <code>updated_by BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchRangeOfUpdatedBy(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.UPDATED_BY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>updated_by IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchByUpdatedBy(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.UPDATED_BY, values);
    }

    /**
     * Fetch records that have <code>updated_on BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchRangeOfUpdatedOn(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // Same inclusive rule as the created_on range; rows whose updated_on is null never match.
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.UPDATED_ON, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>updated_on IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchByUpdatedOn(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.UPDATED_ON, values);
    }

    /**
     * Fetch records that have <code>description BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchRangeOfDescription(String lowerInclusive, String upperInclusive) {
        // Descriptions compare as text, so this range is based on sort order, not on content or
        // keywords.
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.DESCRIPTION, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>description IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchByDescription(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.DESCRIPTION, values);
    }

    /**
     * Fetch records that have <code>locked BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchRangeOfLocked(Boolean lowerInclusive, Boolean upperInclusive) {
        // Follows the same false-before-true ordering as the is_default range; null lock flags are
        // never matched.
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.LOCKED, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>locked IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchByLocked(Boolean... values) {
        // fetchByLocked(true) lists locked guides only; rows with a null locked value are left out
        // of both true and false lookups.
        return fetch(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.LOCKED, values);
    }

    /**
     * Fetch records that have <code>locked_by BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchRangeOfLockedBy(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.LOCKED_BY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>locked_by IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.StyleGuide> fetchByLockedBy(String... values) {
        // Exact match on the locking user value, so guides with no locked_by value never appear
        // here.
        return fetch(com.calvitra.documentstore.db.tables.StyleGuide.STYLE_GUIDE.LOCKED_BY, values);
    }
}
