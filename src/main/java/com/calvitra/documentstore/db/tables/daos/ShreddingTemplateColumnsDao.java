/*
 * Reads rows of the SHREDDING_TEMPLATE_COLUMNS table as ShreddingTemplateColumns pojos through
 * jOOQ's DAOImpl, which holds the table, the pojo class and the Configuration passed in by the
 * constructors. Every finder hands one generated column field plus the caller's values to an
 * inherited helper. fetchRange builds an inclusive BETWEEN filter, fetch builds an IN filter, and
 * fetchOne and fetchOptional expect at most one match. Each call runs its own SELECT over the
 * connection the Configuration supplies and maps every row to a new pojo, with no ORDER BY added.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.ShreddingTemplateColumns;
import com.calvitra.documentstore.db.tables.records.ShreddingTemplateColumnsRecord;

import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * The type arguments bind the DAO to its record class, its pojo class and an Integer key. The
 * inherited key-based methods such as findById and deleteById take that Integer, so it must agree
 * with the id column and with what getId returns.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class ShreddingTemplateColumnsDao extends DAOImpl<ShreddingTemplateColumnsRecord, ShreddingTemplateColumns, Integer> {

    /**
     * Create a new ShreddingTemplateColumnsDao without any configuration
     */
    public ShreddingTemplateColumnsDao() {
        // No Configuration is attached here, so one has to be set on the DAO through DAOImpl's
        // setConfiguration before any finder can reach a database.
        super(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS, ShreddingTemplateColumns.class);
    }

    /**
     * Create a new ShreddingTemplateColumnsDao with an attached configuration
     */
    public ShreddingTemplateColumnsDao(Configuration configuration) {
        // The given Configuration supplies the connection and SQL dialect used by every query this
        // DAO runs.
        super(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS, ShreddingTemplateColumns.class, configuration);
    }

    // Gives the base class the key of a pojo by returning its id unchanged. A pojo that has not
    // been stored yet and has a null id yields null.
    @Override
    public Integer getId(ShreddingTemplateColumns object) {
        // A null object throws NullPointerException here, because getId is called on it directly.
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateColumns> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        // Both bounds are inclusive, so (10, 12) returns ids 10, 11 and 12. In DAOImpl a null
        // bound drops that side of the filter: (10, null) means id >= 10, and (null, null) returns
        // every row.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<ShreddingTemplateColumns> fetchById(Integer... values) {
        // Matches all the given ids in one query. Ids with no row are simply absent, and repeated
        // values do not repeat rows, so (3, 3, 9) with only id 3 stored returns one pojo.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public ShreddingTemplateColumns fetchOneById(Integer value) {
        // Returns null when no row has this id. If the query ever yields more than one row, jOOQ
        // throws TooManyRowsException rather than picking one.
        return fetchOne(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<ShreddingTemplateColumns> fetchOptionalById(Integer value) {
        // Runs the same query as fetchOneById, but a missing row becomes Optional.empty() instead
        // of null; more than one row still throws.
        return fetchOptional(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.ID, value);
    }

    /**
     * Fetch records that have <code>template_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateColumns> fetchRangeOfTemplateId(Integer lowerInclusive, Integer upperInclusive) {
        // (1, 1) returns every column of template 1. Rows with a null template_id never satisfy
        // BETWEEN, unless both bounds are null and the filter is dropped.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.TEMPLATE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>template_id IN (values)</code>
     */
    public List<ShreddingTemplateColumns> fetchByTemplateId(Integer... values) {
        // Loads the columns of several templates at once. The result is neither grouped by
        // template nor sorted by position, so any order by position has to be applied after the
        // call.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.TEMPLATE_ID, values);
    }

    /**
     * Fetch records that have <code>group_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateColumns> fetchRangeOfGroupId(Integer lowerInclusive, Integer upperInclusive) {
        // Rows whose group_id is null are returned only when both bounds are null, because that
        // case removes the filter entirely.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.GROUP_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>group_id IN (values)</code>
     */
    public List<ShreddingTemplateColumns> fetchByGroupId(Integer... values) {
        // fetchByGroupId(4) lists the columns in group 4. Putting null among the values does not
        // select rows with a null group_id, since SQL IN never matches NULL.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.GROUP_ID, values);
    }

    /**
     * Fetch records that have <code>name BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateColumns> fetchRangeOfName(String lowerInclusive, String upperInclusive) {
        // String bounds are compared by the database's collation, not by Java's compareTo. Under a
        // plain ordering, ("a", "c") includes "b" and "c" but not "ca", which sorts after "c".
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.NAME, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>name IN (values)</code>
     */
    public List<ShreddingTemplateColumns> fetchByName(String... values) {
        // Matches whole names as the database compares them, so case sensitivity follows the
        // column's collation. No pattern or partial matching is done.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.NAME, values);
    }

    /**
     * Fetch records that have <code>column_type BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateColumns> fetchRangeOfColumnType(String lowerInclusive, String upperInclusive) {
        // Applies an inclusive textual range to column_type, with the same collation rules as the
        // name range.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.COLUMN_TYPE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>column_type IN (values)</code>
     */
    public List<ShreddingTemplateColumns> fetchByColumnType(String... values) {
        // Values must be spelled exactly as stored, because the IN filter compares whole strings.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.COLUMN_TYPE, values);
    }

    /**
     * Fetch records that have <code>header_color BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateColumns> fetchRangeOfHeaderColor(String lowerInclusive, String upperInclusive) {
        // Colours are compared as text, so the range follows character order and not any colour
        // value.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.HEADER_COLOR, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>header_color IN (values)</code>
     */
    public List<ShreddingTemplateColumns> fetchByHeaderColor(String... values) {
        // Finds exact text matches on header_color, under the same collation rules as fetchByName.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.HEADER_COLOR, values);
    }

    /**
     * Fetch records that have <code>position BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateColumns> fetchRangeOfPosition(Integer lowerInclusive, Integer upperInclusive) {
        // No template filter is added, so (2, 4) returns every column at position 2, 3 or 4 across
        // all templates.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.POSITION, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>position IN (values)</code>
     */
    public List<ShreddingTemplateColumns> fetchByPosition(Integer... values) {
        // fetchByPosition(0) returns the position-0 column of every template, not just of one.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.POSITION, values);
    }

    /**
     * Fetch records that have <code>width BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateColumns> fetchRangeOfWidth(Integer lowerInclusive, Integer upperInclusive) {
        // This is an inclusive numeric range, so (100, 200) keeps columns whose width is exactly
        // 100 or exactly 200.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.WIDTH, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>width IN (values)</code>
     */
    public List<ShreddingTemplateColumns> fetchByWidth(Integer... values) {
        // Finds exact width matches across all templates.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.WIDTH, values);
    }

    /**
     * Fetch records that have <code>number_format BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateColumns> fetchRangeOfNumberFormat(String lowerInclusive, String upperInclusive) {
        // number_format is compared as text, so the range follows collation order.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.NUMBER_FORMAT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>number_format IN (values)</code>
     */
    public List<ShreddingTemplateColumns> fetchByNumberFormat(String... values) {
        // Matches whole number_format strings exactly.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.NUMBER_FORMAT, values);
    }

    /**
     * Fetch records that have <code>number_unit BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateColumns> fetchRangeOfNumberUnit(String lowerInclusive, String upperInclusive) {
        // number_unit is compared as text under the database collation.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.NUMBER_UNIT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>number_unit IN (values)</code>
     */
    public List<ShreddingTemplateColumns> fetchByNumberUnit(String... values) {
        // Matches whole number_unit strings; rows with a null number_unit are never returned.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.NUMBER_UNIT, values);
    }

    /**
     * Fetch records that have <code>number_unit_position BETWEEN
     * lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingTemplateColumns> fetchRangeOfNumberUnitPosition(String lowerInclusive, String upperInclusive) {
        // The bounds are Strings, so the range is textual: "10" sorts before "9", and ("1", "9")
        // also takes in "10".
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.NUMBER_UNIT_POSITION, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>number_unit_position IN (values)</code>
     */
    public List<ShreddingTemplateColumns> fetchByNumberUnitPosition(String... values) {
        // Matches whole number_unit_position strings exactly.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.NUMBER_UNIT_POSITION, values);
    }

    /**
     * Fetch records that have <code>pinned BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateColumns> fetchRangeOfPinned(Boolean lowerInclusive, Boolean upperInclusive) {
        // Booleans order false before true, so (false, true) returns every row whose pinned is not
        // null, and (true, true) matches fetchByPinned(true).
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.PINNED, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>pinned IN (values)</code>
     */
    public List<ShreddingTemplateColumns> fetchByPinned(Boolean... values) {
        // fetchByPinned(true, false) returns every row with a non-null pinned value. Rows with a
        // null pinned never appear.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.PINNED, values);
    }

    /**
     * Fetch records that have <code>repeatable BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateColumns> fetchRangeOfRepeatable(Boolean lowerInclusive, Boolean upperInclusive) {
        // Uses the same boolean ordering as the pinned range, false before true.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.REPEATABLE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>repeatable IN (values)</code>
     */
    public List<ShreddingTemplateColumns> fetchByRepeatable(Boolean... values) {
        // Null repeatable values never match the IN filter.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.REPEATABLE, values);
    }

    /**
     * Fetch records that have <code>renamable BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateColumns> fetchRangeOfRenamable(Boolean lowerInclusive, Boolean upperInclusive) {
        // (false, false) selects only rows whose renamable is false.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.RENAMABLE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>renamable IN (values)</code>
     */
    public List<ShreddingTemplateColumns> fetchByRenamable(Boolean... values) {
        // Passing no values produces an empty IN list, which matches no rows.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.RENAMABLE, values);
    }

    /**
     * Fetch records that have <code>formula_expr BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateColumns> fetchRangeOfFormulaExpr(String lowerInclusive, String upperInclusive) {
        // Whole formula strings are compared as text, so the range reflects character order and
        // not anything the formulas compute.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.FORMULA_EXPR, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>formula_expr IN (values)</code>
     */
    public List<ShreddingTemplateColumns> fetchByFormulaExpr(String... values) {
        // Matches formula_expr exactly; a fragment of an expression finds nothing.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS.FORMULA_EXPR, values);
    }
}
