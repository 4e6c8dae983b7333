/*
 * Reads rows of the shredding_report_column table as ShreddingReportColumn pojos through jOOQ's
 * DAOImpl, with an Integer primary key. Each finder hands one column constant of the generated
 * SHREDDING_REPORT_COLUMN table, plus its arguments, to an inherited DAOImpl call. fetchRange
 * builds an inclusive BETWEEN, fetch builds an IN list, and fetchOne or fetchOptional match the
 * key. DAOImpl runs every query through the attached Configuration and maps each record to a new
 * pojo. Writes are inherited as well and use getId to find a pojo's key. The DAO keeps no state of
 * its own beyond the table, the pojo class and the configuration held by DAOImpl.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.ShreddingReportColumn;
import com.calvitra.documentstore.db.tables.records.ShreddingReportColumnRecord;

import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * The Integer key parameter means id lookups here take Integer, unlike the Long key of
 * ShreddingReportCellValueDao.
 */
@SuppressWarnings({"all", "unchecked", "rawtypes"})
public class ShreddingReportColumnDao extends DAOImpl<ShreddingReportColumnRecord, ShreddingReportColumn, Integer> {

    /**
     * Create a new ShreddingReportColumnDao without any configuration
     */
    public ShreddingReportColumnDao() {
        // Without a Configuration this DAO cannot reach a database; setConfiguration must be
        // called before the first fetch.
        super(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN, ShreddingReportColumn.class);
    }

    /**
     * Create a new ShreddingReportColumnDao with an attached configuration
     */
    public ShreddingReportColumnDao(Configuration configuration) {
        // The Configuration carries the connection and dialect used by all queries of this DAO.
        super(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN, ShreddingReportColumn.class, configuration);
    }

    // DAOImpl uses this to key operations on whole pojos, such as delete and exists, so it must
    // return the id column and not any other field.
    @Override
    public Integer getId(ShreddingReportColumn object) {
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportColumn> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        // Inclusive on both ends: fetchRangeOfId(1, 3) returns ids 1, 2 and 3 where present. If
        // lowerInclusive is above upperInclusive, BETWEEN matches nothing.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<ShreddingReportColumn> fetchById(Integer... values) {
        // Under IN, repeated arguments do not repeat rows, and the result order is not defined.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public ShreddingReportColumn fetchOneById(Integer value) {
        // Returns null when no row has this id.
        return fetchOne(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<ShreddingReportColumn> fetchOptionalById(Integer value) {
        // An empty Optional takes the place of the null that fetchOneById returns for a missing
        // id.
        return fetchOptional(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.ID, value);
    }

    /**
     * Fetch records that have <code>shredding_report_id BETWEEN lowerInclusive
     * AND upperInclusive</code>
     */
    public List<ShreddingReportColumn> fetchRangeOfShreddingReportId(Integer lowerInclusive, Integer upperInclusive) {
        // Gathers the columns of every report whose id lies in the range, so (4, 5) returns the
        // columns of reports 4 and 5 mixed in one unsorted list.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.SHREDDING_REPORT_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>shredding_report_id IN (values)</code>
     */
    public List<ShreddingReportColumn> fetchByShreddingReportId(Integer... values) {
        // One call can collect the columns of several reports; the list is neither grouped nor
        // ordered by report.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.SHREDDING_REPORT_ID, values);
    }

    /**
     * Fetch records that have <code>group_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportColumn> fetchRangeOfGroupId(Integer lowerInclusive, Integer upperInclusive) {
        // A row whose group_id is NULL is never returned by a range, since BETWEEN against NULL is
        // not true.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.GROUP_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>group_id IN (values)</code>
     */
    public List<ShreddingReportColumn> fetchByGroupId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.GROUP_ID, values);
    }

    /**
     * Fetch records that have <code>source_column_id BETWEEN lowerInclusive
     * AND upperInclusive</code>
     */
    public List<ShreddingReportColumn> fetchRangeOfSourceColumnId(Integer lowerInclusive, Integer upperInclusive) {
        // Any number of rows may share one source_column_id; all of them in range are returned.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.SOURCE_COLUMN_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>source_column_id IN (values)</code>
     */
    public List<ShreddingReportColumn> fetchBySourceColumnId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.SOURCE_COLUMN_ID, values);
    }

    /**
     * Fetch records that have <code>duplicated_from_id BETWEEN lowerInclusive
     * AND upperInclusive</code>
     */
    public List<ShreddingReportColumn> fetchRangeOfDuplicatedFromId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.DUPLICATED_FROM_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>duplicated_from_id IN (values)</code>
     */
    public List<ShreddingReportColumn> fetchByDuplicatedFromId(Integer... values) {
        // One id can match many rows here, because nothing in this query limits how many rows
        // share a duplicated_from_id.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.DUPLICATED_FROM_ID, values);
    }

    /**
     * Fetch records that have <code>name BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportColumn> fetchRangeOfName(String lowerInclusive, String upperInclusive) {
        // The database collation decides text order: fetchRangeOfName("A", "C") includes "B" and
        // "C" but not "Cost", which sorts after "C".
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.NAME, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>name IN (values)</code>
     */
    public List<ShreddingReportColumn> fetchByName(String... values) {
        // Only equality with a stored name matches; partial names need fetchRangeOfName or another
        // query.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.NAME, values);
    }

    /**
     * Fetch records that have <code>name_key BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportColumn> fetchRangeOfNameKey(String lowerInclusive, String upperInclusive) {
        // name_key is compared as text, following the same collation rules as name.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.NAME_KEY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>name_key IN (values)</code>
     */
    public List<ShreddingReportColumn> fetchByNameKey(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.NAME_KEY, values);
    }

    /**
     * Fetch records that have <code>column_type BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportColumn> fetchRangeOfColumnType(String lowerInclusive, String upperInclusive) {
        // column_type is stored as a string, so a range follows text order, not any order of
        // column kinds.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.COLUMN_TYPE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>column_type IN (values)</code>
     */
    public List<ShreddingReportColumn> fetchByColumnType(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.COLUMN_TYPE, values);
    }

    /**
     * Fetch records that have <code>header_color BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportColumn> fetchRangeOfHeaderColor(String lowerInclusive, String upperInclusive) {
        // header_color ranges compare the stored strings character by character under the
        // collation, not as colour values.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.HEADER_COLOR, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>header_color IN (values)</code>
     */
    public List<ShreddingReportColumn> fetchByHeaderColor(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.HEADER_COLOR, values);
    }

    /**
     * Fetch records that have <code>position BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportColumn> fetchRangeOfPosition(Integer lowerInclusive, Integer upperInclusive) {
        // No report condition is added, so fetchRangeOfPosition(0, 2) returns columns at positions
        // 0 to 2 from every report at once.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.POSITION, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>position IN (values)</code>
     */
    public List<ShreddingReportColumn> fetchByPosition(Integer... values) {
        // As with the range, matching positions come from all reports; a filter by report has to
        // be applied elsewhere.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.POSITION, values);
    }

    /**
     * Fetch records that have <code>width BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportColumn> fetchRangeOfWidth(Integer lowerInclusive, Integer upperInclusive) {
        // Width bounds are inclusive integers: (100, 200) keeps widths of exactly 100 and 200.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.WIDTH, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>width IN (values)</code>
     */
    public List<ShreddingReportColumn> fetchByWidth(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.WIDTH, values);
    }

    /**
     * Fetch records that have <code>number_format BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportColumn> fetchRangeOfNumberFormat(String lowerInclusive, String upperInclusive) {
        // number_format is plain text here; a range compares strings and does not interpret the
        // format.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.NUMBER_FORMAT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>number_format IN (values)</code>
     */
    public List<ShreddingReportColumn> fetchByNumberFormat(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.NUMBER_FORMAT, values);
    }

    /**
     * Fetch records that have <code>number_unit BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportColumn> fetchRangeOfNumberUnit(String lowerInclusive, String upperInclusive) {
        // number_unit is compared as text under the database collation.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.NUMBER_UNIT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>number_unit IN (values)</code>
     */
    public List<ShreddingReportColumn> fetchByNumberUnit(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.NUMBER_UNIT, values);
    }

    /**
     * Fetch records that have <code>number_unit_position BETWEEN
     * lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingReportColumn> fetchRangeOfNumberUnitPosition(String lowerInclusive, String upperInclusive) {
        // number_unit_position is a string column, so a range follows text order rather than any
        // positional meaning.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.NUMBER_UNIT_POSITION, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>number_unit_position IN (values)</code>
     */
    public List<ShreddingReportColumn> fetchByNumberUnitPosition(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.NUMBER_UNIT_POSITION, values);
    }

    /**
     * Fetch records that have <code>pinned BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportColumn> fetchRangeOfPinned(Boolean lowerInclusive, Boolean upperInclusive) {
        // Under SQL ordering false sorts before true, so fetchRangeOfPinned(false, true) returns
        // every row with a non-null pinned, while (true, false) returns none.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.PINNED, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>pinned IN (values)</code>
     */
    public List<ShreddingReportColumn> fetchByPinned(Boolean... values) {
        // fetchByPinned(true) lists pinned rows only; a NULL pinned matches neither true nor
        // false.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.PINNED, values);
    }

    /**
     * Fetch records that have <code>repeatable BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportColumn> fetchRangeOfRepeatable(Boolean lowerInclusive, Boolean upperInclusive) {
        // The same Boolean ordering applies: (false, true) covers every non-null repeatable value.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.REPEATABLE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>repeatable IN (values)</code>
     */
    public List<ShreddingReportColumn> fetchByRepeatable(Boolean... values) {
        // A NULL repeatable is matched by no argument value.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.REPEATABLE, values);
    }

    /**
     * Fetch records that have <code>renamable BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportColumn> fetchRangeOfRenamable(Boolean lowerInclusive, Boolean upperInclusive) {
        // The Boolean ordering rule of fetchRangeOfPinned holds here as well.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.RENAMABLE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>renamable IN (values)</code>
     */
    public List<ShreddingReportColumn> fetchByRenamable(Boolean... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.RENAMABLE, values);
    }

    /**
     * Fetch records that have <code>formula_expr BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportColumn> fetchRangeOfFormulaExpr(String lowerInclusive, String upperInclusive) {
        // formula_expr is compared as plain text; the expression is not parsed or evaluated by
        // this query.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.FORMULA_EXPR, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>formula_expr IN (values)</code>
     */
    public List<ShreddingReportColumn> fetchByFormulaExpr(String... values) {
        // Only a stored formula_expr equal to an argument, character for character under the
        // collation, matches.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumn.SHREDDING_REPORT_COLUMN.FORMULA_EXPR, values);
    }
}
