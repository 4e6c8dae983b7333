/*
 * Reads and writes MATRIX_SHRED_PARAGRAPH rows as MatrixShredParagraph objects through jOOQ's
 * DAOImpl, keyed by the Integer id that getId returns. Each finder hands one column constant of
 * the table and the caller's values to an inherited fetchRange, fetch, fetchOne or fetchOptional.
 * The base class builds the BETWEEN, IN or equality SQL and maps each row back into a pojo. The
 * columns record where a paragraph sits in its document (paragraph_index, page_no, location,
 * section_ref), its text, and table fields (table_id, row and cell index, cell span), so a caller
 * picks the finder for whichever value it already knows.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.MatrixShredParagraph;
import com.calvitra.documentstore.db.tables.records.MatrixShredParagraphRecord;

import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

public class MatrixShredParagraphDao extends DAOImpl<MatrixShredParagraphRecord, MatrixShredParagraph, Integer> {

	/**
	 * Create a new MatrixShredParagraphDao without any configuration
	 */
	public MatrixShredParagraphDao() {
		super(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH, MatrixShredParagraph.class);
	}

	/**
	 * Create a new MatrixShredParagraphDao with an attached configuration
	 */
	public MatrixShredParagraphDao(Configuration configuration) {
		super(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH, MatrixShredParagraph.class, configuration);
	}

	/**
	 * DAOImpl uses this key for update, delete and existence checks, so the id has to be set on a
	 * pojo before those operations.
	 */
	@Override
	public Integer getId(MatrixShredParagraph object) {
		return object.getId();
	}

	/**
	 * Fetch records that have <code>id BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<MatrixShredParagraph> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
		// fetchRangeOfId(20, 22) returns ids 20, 21 and 22, while reversed bounds such as (22, 20)
		// return nothing.
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>id IN (values)</code>
	 */
	public List<MatrixShredParagraph> fetchById(Integer... values) {
		// Builds an IN list from the varargs; missing ids are skipped silently and the order is
		// not fixed.
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.ID, values);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public MatrixShredParagraph fetchOneById(Integer value) {
		// At most one row can match the key; null is returned when none does.
		return fetchOne(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.ID, value);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public Optional<MatrixShredParagraph> fetchOptionalById(Integer value) {
		// Same key lookup as fetchOneById, with a missing row reported as Optional.empty rather
		// than null.
		return fetchOptional(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.ID, value);
	}

	/**
	 * Fetch records that have <code>matrix_shred_document_id BETWEEN
	 * lowerInclusive AND upperInclusive</code>
	 */
	public List<MatrixShredParagraph> fetchRangeOfMatrixShredDocumentId(Integer lowerInclusive, Integer upperInclusive) {
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.MATRIX_SHRED_DOCUMENT_ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have
	 * <code>matrix_shred_document_id IN (values)</code>
	 */
	public List<MatrixShredParagraph> fetchByMatrixShredDocumentId(Integer... values) {
		// Passing one value returns every paragraph stored for that matrix_shred_document_id, with
		// no ordering by paragraph_index.
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.MATRIX_SHRED_DOCUMENT_ID, values);
	}

	/**
	 * Fetch records that have <code>paragraph_index BETWEEN
	 * lowerInclusive AND upperInclusive</code>
	 */
	public List<MatrixShredParagraph> fetchRangeOfParagraphIndex(Integer lowerInclusive, Integer upperInclusive) {
		// paragraph_index is compared across all documents, so this range mixes paragraphs from
		// different matrix_shred_document_id values.
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.PARAGRAPH_INDEX, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>paragraph_index IN (values)</code>
	 */
	public List<MatrixShredParagraph> fetchByParagraphIndex(Integer... values) {
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.PARAGRAPH_INDEX, values);
	}

	/**
	 * Fetch records that have <code>page_no BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<MatrixShredParagraph> fetchRangeOfPageNo(Integer lowerInclusive, Integer upperInclusive) {
		// Inclusive page range: fetchRangeOfPageNo(2, 3) returns paragraphs on pages 2 and 3 of
		// every document.
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.PAGE_NO, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>page_no IN (values)</code>
	 */
	public List<MatrixShredParagraph> fetchByPageNo(Integer... values) {
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.PAGE_NO, values);
	}

	/**
	 * Fetch records that have <code>location BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<MatrixShredParagraph> fetchRangeOfLocation(String lowerInclusive, String upperInclusive) {
		// location is a string, so the range follows the collation rather than any numeric
		// meaning: under lexicographic order "10" sorts before "9".
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.LOCATION, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>location IN (values)</code>
	 */
	public List<MatrixShredParagraph> fetchByLocation(String... values) {
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.LOCATION, values);
	}

	/**
	 * Fetch records that have <code>section_ref BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<MatrixShredParagraph> fetchRangeOfSectionRef(String lowerInclusive, String upperInclusive) {
		// Like location, section_ref ranges compare text character by character, so "2.10" falls
		// between "2.1" and "2.2".
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.SECTION_REF, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>section_ref IN (values)</code>
	 */
	public List<MatrixShredParagraph> fetchBySectionRef(String... values) {
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.SECTION_REF, values);
	}

	/**
	 * Fetch records that have <code>text BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<MatrixShredParagraph> fetchRangeOfText(String lowerInclusive, String upperInclusive) {
		// Compares whole paragraph text with the collation: fetchRangeOfText("A", "B") matches
		// text starting with "A" and text that is exactly "B", but not "Box", which sorts after
		// "B".
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.TEXT, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>text IN (values)</code>
	 */
	public List<MatrixShredParagraph> fetchByText(String... values) {
		// The full stored text must equal a value exactly, so a fragment of a paragraph matches
		// nothing.
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.TEXT, values);
	}

	/**
	 * Fetch records that have <code>table_id BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<MatrixShredParagraph> fetchRangeOfTableId(Integer lowerInclusive, Integer upperInclusive) {
		// Inclusive range over table_id, for example (1, 3) returns paragraphs of tables 1, 2 and
		// 3 in every document.
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.TABLE_ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>table_id IN (values)</code>
	 */
	public List<MatrixShredParagraph> fetchByTableId(Integer... values) {
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.TABLE_ID, values);
	}

	/**
	 * Fetch records that have <code>table_row_index BETWEEN lowerInclusive
	 * AND upperInclusive</code>
	 */
	public List<MatrixShredParagraph> fetchRangeOfTableRowIndex(Integer lowerInclusive, Integer upperInclusive) {
		// Row indexes are compared across every table, so one table's rows must be isolated by
		// also checking table_id in the caller.
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.TABLE_ROW_INDEX, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>table_row_index IN (values)</code>
	 */
	public List<MatrixShredParagraph> fetchByTableRowIndex(Integer... values) {
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.TABLE_ROW_INDEX, values);
	}

	/**
	 * Fetch records that have <code>table_cell_index BETWEEN lowerInclusive
	 * AND upperInclusive</code>
	 */
	public List<MatrixShredParagraph> fetchRangeOfTableCellIndex(Integer lowerInclusive, Integer upperInclusive) {
		// Cell indexes repeat in every row and table, so the range alone does not identify a
		// single cell.
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.TABLE_CELL_INDEX, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>table_cell_index IN (values)</code>
	 */
	public List<MatrixShredParagraph> fetchByTableCellIndex(Integer... values) {
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.TABLE_CELL_INDEX, values);
	}

	/**
	 * Fetch records that have <code>table_cell_span BETWEEN
	 * lowerInclusive AND upperInclusive</code>
	 */
	public List<MatrixShredParagraph> fetchRangeOfTableCellSpan(Integer lowerInclusive, Integer upperInclusive) {
		return fetchRange(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.TABLE_CELL_SPAN, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>table_cell_span IN (values)</code>
	 */
	public List<MatrixShredParagraph> fetchByTableCellSpan(Integer... values) {
		// fetchByTableCellSpan(2) returns rows whose table_cell_span is exactly 2, while
		// fetchRangeOfTableCellSpan(2, Integer.MAX_VALUE) returns those with 2 or more.
		return fetch(com.calvitra.documentstore.db.tables.MatrixShredParagraph.MATRIX_SHRED_PARAGRAPH.TABLE_CELL_SPAN, values);
	}
}
