/*
 * Reads rows of the SHREDDING_TEMPLATE_GROUPS table as ShreddingTemplateGroups pojos through
 * jOOQ's DAOImpl, which holds the table, the pojo class and an optional Configuration. Each finder
 * passes one generated column field and the caller's values to an inherited helper that runs a
 * single SELECT with an inclusive BETWEEN, an IN or an equality filter. Each row is mapped to a
 * new pojo, and no ordering is added. No state is shared between calls beyond the attached
 * Configuration.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.ShreddingTemplateGroups;
import com.calvitra.documentstore.db.tables.records.ShreddingTemplateGroupsRecord;

import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * The DAO is keyed by Integer. The inherited findById and deleteById take that type, which must
 * match the id column and getId.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class ShreddingTemplateGroupsDao extends DAOImpl<ShreddingTemplateGroupsRecord, ShreddingTemplateGroups, Integer> {

    /**
     * Create a new ShreddingTemplateGroupsDao without any configuration
     */
    public ShreddingTemplateGroupsDao() {
        // With no Configuration attached, one must be set through setConfiguration before any
        // finder can query a database.
        super(com.calvitra.documentstore.db.tables.ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS, ShreddingTemplateGroups.class);
    }

    /**
     * Create a new ShreddingTemplateGroupsDao with an attached configuration
     */
    public ShreddingTemplateGroupsDao(Configuration configuration) {
        // Every query this DAO runs uses the connection and dialect taken from this Configuration.
        super(com.calvitra.documentstore.db.tables.ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS, ShreddingTemplateGroups.class, configuration);
    }

    // Returns the pojo's id as its key. An unsaved pojo with a null id yields null, and a null
    // pojo throws NullPointerException.
    @Override
    public Integer getId(ShreddingTemplateGroups object) {
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateGroups> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        // Both bounds are inclusive: (5, 7) returns ids 5, 6 and 7. A null bound drops that side
        // of the filter, and two null bounds return all groups.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<ShreddingTemplateGroups> fetchById(Integer... values) {
        // Ids with no row are left out, so the result can be shorter than values.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public ShreddingTemplateGroups fetchOneById(Integer value) {
        // Returns null when no row matches. More than one match makes jOOQ throw
        // TooManyRowsException.
        return fetchOne(com.calvitra.documentstore.db.tables.ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<ShreddingTemplateGroups> fetchOptionalById(Integer value) {
        // Same lookup as fetchOneById, with absence returned as Optional.empty().
        return fetchOptional(com.calvitra.documentstore.db.tables.ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS.ID, value);
    }

    /**
     * Fetch records that have <code>template_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateGroups> fetchRangeOfTemplateId(Integer lowerInclusive, Integer upperInclusive) {
        // (2, 2) returns every group of template 2. Null template_id rows match only when both
        // bounds are null.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS.TEMPLATE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>template_id IN (values)</code>
     */
    public List<ShreddingTemplateGroups> fetchByTemplateId(Integer... values) {
        // Loads the groups of several templates in one query. The result is not sorted by template
        // or by position.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS.TEMPLATE_ID, values);
    }

    /**
     * Fetch records that have <code>name BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateGroups> fetchRangeOfName(String lowerInclusive, String upperInclusive) {
        // Text bounds are compared by the database collation: ("a", "c") includes "c" but not
        // "ca".
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS.NAME, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>name IN (values)</code>
     */
    public List<ShreddingTemplateGroups> fetchByName(String... values) {
        // Matches whole names exactly; no partial matching is done.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS.NAME, values);
    }

    /**
     * Fetch records that have <code>color BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateGroups> fetchRangeOfColor(String lowerInclusive, String upperInclusive) {
        // Colours are compared as text, not as colour values.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS.COLOR, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>color IN (values)</code>
     */
    public List<ShreddingTemplateGroups> fetchByColor(String... values) {
        // Finds exact color string matches.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS.COLOR, values);
    }

    /**
     * Fetch records that have <code>position BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateGroups> fetchRangeOfPosition(Integer lowerInclusive, Integer upperInclusive) {
        // No template filter is added, so (0, 1) returns the first two positions of every template
        // at once.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS.POSITION, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>position IN (values)</code>
     */
    public List<ShreddingTemplateGroups> fetchByPosition(Integer... values) {
        // Matches positions across all templates.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS.POSITION, values);
    }

    /**
     * Fetch records that have <code>repeatable BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateGroups> fetchRangeOfRepeatable(Boolean lowerInclusive, Boolean upperInclusive) {
        // Booleans order false before true, so (false, true) returns every group whose repeatable
        // is not null.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS.REPEATABLE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>repeatable IN (values)</code>
     */
    public List<ShreddingTemplateGroups> fetchByRepeatable(Boolean... values) {
        // Rows with a null repeatable never match, even if null is passed.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS.REPEATABLE, values);
    }

    /**
     * Fetch records that have <code>renamable BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateGroups> fetchRangeOfRenamable(Boolean lowerInclusive, Boolean upperInclusive) {
        // (true, true) selects only groups whose renamable is true.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS.RENAMABLE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>renamable IN (values)</code>
     */
    public List<ShreddingTemplateGroups> fetchByRenamable(Boolean... values) {
        // An empty values array yields an empty IN list, which matches no rows.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS.RENAMABLE, values);
    }
}
