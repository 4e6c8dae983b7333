/*
 * Maps rows of the shredding_templates table to ShreddingTemplates objects, with every query
 * handed to jOOQ's DAOImpl. The table reference and pojo class passed to the superclass
 * constructor decide which table is queried and what each row becomes, and getId tells the
 * superclass which value is the key. Each column gets two finders: a range finder built on
 * fetchRange, which renders an inclusive BETWEEN, and a list finder built on fetch, which renders
 * IN over its varargs. Only id also gets single-row finders, built on fetchOne and fetchOptional.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.ShreddingTemplates;
import com.calvitra.documentstore.db.tables.records.ShreddingTemplatesRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * Data Access Object for table shredding_templates
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class ShreddingTemplatesDao extends DAOImpl<ShreddingTemplatesRecord, ShreddingTemplates, Integer> {

    /**
     * Create a new ShreddingTemplatesDao without any configuration
     */
    public ShreddingTemplatesDao() {
        // No configuration is attached here, so one must be set through the inherited setter
        // before any fetch method runs; jOOQ cannot execute a query without a connection and
        // dialect.
        super(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES, ShreddingTemplates.class);
    }

    /**
     * Create a new ShreddingTemplatesDao with an attached configuration
     */
    public ShreddingTemplatesDao(Configuration configuration) {
        // The given configuration supplies the connection and SQL dialect for every query this
        // instance issues, so the instance can be used at once.
        super(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES, ShreddingTemplates.class, configuration);
    }

    // The superclass calls this to read the key from a pojo in operations on whole objects, such
    // as deleting or checking existence, so it must return the id column and not another value.
    @Override
    public Integer getId(ShreddingTemplates object) {
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingTemplates> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        // Both bounds are inclusive, so fetchRangeOfId(3, 5) returns ids 3, 4 and 5, while
        // reversed bounds such as (5, 3) match nothing under plain SQL BETWEEN. No sort is
        // requested, so rows come back in whatever order the database chooses.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<ShreddingTemplates> fetchById(Integer... values) {
        // Each vararg becomes one entry of the IN list, so fetchById(7, 7, 9) returns at most two
        // rows, because a repeated id does not repeat its row. Ids with no row are simply absent,
        // so the list size tells how many were found.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public ShreddingTemplates fetchOneById(Integer value) {
        // fetchOne returns null when no row has this id and throws when more than one does; id is
        // the key reported by getId, so at most one row is expected.
        return fetchOne(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<ShreddingTemplates> fetchOptionalById(Integer value) {
        // Same lookup as fetchOneById, but a missing row becomes an empty Optional instead of
        // null, so callers need no null check.
        return fetchOptional(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.ID, value);
    }

    /**
     * Fetch records that have <code>workspace_id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingTemplates> fetchRangeOfWorkspaceId(Integer lowerInclusive, Integer upperInclusive) {
        // Fetches templates for a run of workspace ids, e.g. (10, 12) covers workspaces 10, 11 and
        // 12; a row whose workspace_id is NULL never satisfies BETWEEN and is never returned.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.WORKSPACE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>workspace_id IN (values)</code>
     */
    public List<ShreddingTemplates> fetchByWorkspaceId(Integer... values) {
        // Several workspace ids are fetched in one query rather than one query per workspace.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.WORKSPACE_ID, values);
    }

    /**
     * Fetch records that have <code>name BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingTemplates> fetchRangeOfName(String lowerInclusive, String upperInclusive) {
        // Text ranges follow the database's string ordering, so with ("A", "C") the name "Beta"
        // matches and "C" matches, but "Cat" does not, because it sorts after the upper bound "C".
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.NAME, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>name IN (values)</code>
     */
    public List<ShreddingTemplates> fetchByName(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.NAME, values);
    }

    /**
     * Fetch records that have <code>name_key BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingTemplates> fetchRangeOfNameKey(String lowerInclusive, String upperInclusive) {
        // The same ordering rule as fetchRangeOfName applies, so the upper bound must sort at or
        // after every wanted key, not merely share its prefix.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.NAME_KEY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>name_key IN (values)</code>
     */
    public List<ShreddingTemplates> fetchByNameKey(String... values) {
        // Each value is compared for equality, so a prefix of a key matches nothing here; the
        // range finder is the way to select a span of keys.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.NAME_KEY, values);
    }

    /**
     * Fetch records that have <code>description BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingTemplates> fetchRangeOfDescription(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.DESCRIPTION, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>description IN (values)</code>
     */
    public List<ShreddingTemplates> fetchByDescription(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.DESCRIPTION, values);
    }

    /**
     * Fetch records that have <code>built_in BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingTemplates> fetchRangeOfBuiltIn(Boolean lowerInclusive, Boolean upperInclusive) {
        // Booleans order false before true, so (false, true) returns every template whose built_in
        // is not NULL, while (true, true) returns only the rows flagged true.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.BUILT_IN, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>built_in IN (values)</code>
     */
    public List<ShreddingTemplates> fetchByBuiltIn(Boolean... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.BUILT_IN, values);
    }

    /**
     * Fetch records that have <code>is_default BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplates> fetchRangeOfIsDefault(Boolean lowerInclusive, Boolean upperInclusive) {
        // As with built_in, (true, true) selects only rows flagged true; nothing here limits how
        // many rows carry the flag, so a caller expecting a single default still receives a list
        // of any length.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.IS_DEFAULT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>is_default IN (values)</code>
     */
    public List<ShreddingTemplates> fetchByIsDefault(Boolean... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.IS_DEFAULT, values);
    }

    /**
     * Fetch records that have <code>page_hidden BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplates> fetchRangeOfPageHidden(Boolean lowerInclusive, Boolean upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.PAGE_HIDDEN, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>page_hidden IN (values)</code>
     */
    public List<ShreddingTemplates> fetchByPageHidden(Boolean... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.PAGE_HIDDEN, values);
    }

    /**
     * Fetch records that have <code>para_hidden BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplates> fetchRangeOfParaHidden(Boolean lowerInclusive, Boolean upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.PARA_HIDDEN, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>para_hidden IN (values)</code>
     */
    public List<ShreddingTemplates> fetchByParaHidden(Boolean... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.PARA_HIDDEN, values);
    }

    /**
     * Fetch records that have <code>page_width BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingTemplates> fetchRangeOfPageWidth(Integer lowerInclusive, Integer upperInclusive) {
        // Numeric bounds include both ends: (600, 800) keeps widths of exactly 600 and exactly 800
        // as well as everything between.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.PAGE_WIDTH, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>page_width IN (values)</code>
     */
    public List<ShreddingTemplates> fetchByPageWidth(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.PAGE_WIDTH, values);
    }

    /**
     * Fetch records that have <code>para_width BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingTemplates> fetchRangeOfParaWidth(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.PARA_WIDTH, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>para_width IN (values)</code>
     */
    public List<ShreddingTemplates> fetchByParaWidth(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.PARA_WIDTH, values);
    }

    /**
     * Fetch records that have <code>content_width BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplates> fetchRangeOfContentWidth(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.CONTENT_WIDTH, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>content_width IN (values)</code>
     */
    public List<ShreddingTemplates> fetchByContentWidth(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.CONTENT_WIDTH, values);
    }

    /**
     * Fetch records that have <code>created_by BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingTemplates> fetchRangeOfCreatedBy(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.CREATED_BY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_by IN (values)</code>
     */
    public List<ShreddingTemplates> fetchByCreatedBy(String... values) {
        // Returns every template whose created_by equals one of the given strings exactly as
        // stored.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.CREATED_BY, values);
    }

    /**
     * Fetch records that have <code>updated_by BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingTemplates> fetchRangeOfUpdatedBy(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.UPDATED_BY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>updated_by IN (values)</code>
     */
    public List<ShreddingTemplates> fetchByUpdatedBy(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.UPDATED_BY, values);
    }

    /**
     * Fetch records that have <code>last_updated BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingTemplates> fetchRangeOfLastUpdated(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // Both endpoints are included, so a window ending at midnight also picks up a row stamped
        // exactly at midnight; to cover one whole day without touching the next, the upper bound
        // must sit just before the following midnight.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.LAST_UPDATED, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>last_updated IN (values)</code>
     */
    public List<ShreddingTemplates> fetchByLastUpdated(OffsetDateTime... values) {
        // An IN match on timestamps needs exact equality at the stored precision, so it suits
        // values read back from earlier rows rather than times built by hand.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.LAST_UPDATED, values);
    }

    /**
     * Fetch records that have <code>locked BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingTemplates> fetchRangeOfLocked(Boolean lowerInclusive, Boolean upperInclusive) {
        // fetchRangeOfLocked(true, true) and fetchByLocked(true) return the same rows.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.LOCKED, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>locked IN (values)</code>
     */
    public List<ShreddingTemplates> fetchByLocked(Boolean... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.LOCKED, values);
    }

    /**
     * Fetch records that have <code>locked_by BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingTemplates> fetchRangeOfLockedBy(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.LOCKED_BY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>locked_by IN (values)</code>
     */
    public List<ShreddingTemplates> fetchByLockedBy(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.LOCKED_BY, values);
    }

    /**
     * Fetch records that have <code>created_at BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingTemplates> fetchRangeOfCreatedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // Follows the inclusive-endpoint rule of fetchRangeOfLastUpdated; filtering on creation
        // time finds templates made in a window regardless of later edits.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.CREATED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_at IN (values)</code>
     */
    public List<ShreddingTemplates> fetchByCreatedAt(OffsetDateTime... values) {
        // The class declares no fields, so nothing is cached here: each call, this one included,
        // runs a new query and sees the table as it is at that moment.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplates.SHREDDING_TEMPLATES.CREATED_AT, values);
    }
}
