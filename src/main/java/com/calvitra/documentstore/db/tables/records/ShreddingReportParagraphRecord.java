/*
 * Holds one row of the shredding_report_paragraph table as a mutable jOOQ record, with ten column
 * values kept in a positional array that the typed getters and setters reach by index 0 to 9. Each
 * setter marks its field as changed, and the inherited store, update and delete methods use those
 * flags together with the single Integer primary key from key() to build their SQL. Three
 * constructors feed the same setters: an empty one, one taking a value per column, and one copying
 * from the matching pojo. The last two then trim the changed flags. A detached record must be
 * attached to a jOOQ configuration before it can be stored.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ShreddingReportParagraph;

import org.jooq.JSONB;
import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

public class ShreddingReportParagraphRecord extends UpdatableRecordImpl<ShreddingReportParagraphRecord> {

	/**
	 * Pinned to 1 so Java serialization does not derive a version from the class shape; changing
	 * it stops previously serialized records from deserializing.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * Setter for <code>shredding_report_paragraph.id</code>.
	 */
	public void setId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>shredding_report_paragraph.id</code>.
	 */
	public Integer getId() {
		// Index 0 must match the position of id in the table's field list, because get(int) reads
		// purely by slot. An unset value or a SQL NULL comes back as null.
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>shredding_report_paragraph.shredding_report_id</code>.
	 */
	public void setShreddingReportId(Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>shredding_report_paragraph.shredding_report_id</code>.
	 */
	public Integer getShreddingReportId() {
		return (Integer) get(1);
	}

	/**
	 * Setter for <code>shredding_report_paragraph.stats</code>.
	 */
	public void setStats(JSONB value) {
		set(2, value);
	}

	/**
	 * Getter for <code>shredding_report_paragraph.stats</code>.
	 */
	public JSONB getStats() {
		// The JSONB wrapper holds the JSON text unparsed, and callers read it through data().
		// Nothing here checks the shape of the stats document.
		return (JSONB) get(2);
	}

	/**
	 * Setter for <code>shredding_report_paragraph.table_id</code>.
	 */
	public void setTableId(Integer value) {
		set(3, value);
	}

	/**
	 * Getter for <code>shredding_report_paragraph.table_id</code>.
	 */
	public Integer getTableId() {
		return (Integer) get(3);
	}

	/**
	 * Setter for <code>shredding_report_paragraph.table_row_index</code>.
	 */
	public void setTableRowIndex(Integer value) {
		set(4, value);
	}

	/**
	 * Getter for <code>shredding_report_paragraph.table_row_index</code>.
	 */
	public Integer getTableRowIndex() {
		return (Integer) get(4);
	}

	/**
	 * Setter for <code>shredding_report_paragraph.table_cell_index</code>.
	 */
	public void setTableCellIndex(Integer value) {
		set(5, value);
	}

	/**
	 * Getter for <code>shredding_report_paragraph.table_cell_index</code>.
	 */
	public Integer getTableCellIndex() {
		return (Integer) get(5);
	}

	/**
	 * Setter for <code>shredding_report_paragraph.index</code>.
	 */
	public void setIndex(Integer value) {
		set(6, value);
	}

	/**
	 * Getter for <code>shredding_report_paragraph.index</code>.
	 */
	public Integer getIndex() {
		return (Integer) get(6);
	}

	/**
	 * Setter for <code>shredding_report_paragraph.word_count</code>.
	 */
	public void setWordCount(Integer value) {
		set(7, value);
	}

	/**
	 * Getter for <code>shredding_report_paragraph.word_count</code>.
	 */
	public Integer getWordCount() {
		// The result is a boxed Integer that is null for NULL or unloaded values, so int n =
		// r.getWordCount() throws NullPointerException in that case; getSentenceCount and the
		// table index getters behave the same way.
		return (Integer) get(7);
	}

	/**
	 * Setter for <code>shredding_report_paragraph.sentence_count</code>.
	 */
	public void setSentenceCount(Integer value) {
		set(8, value);
	}

	/**
	 * Getter for <code>shredding_report_paragraph.sentence_count</code>.
	 */
	public Integer getSentenceCount() {
		return (Integer) get(8);
	}

	/**
	 * Setter for <code>shredding_report_paragraph.table_cell_span</code>.
	 */
	public void setTableCellSpan(Integer value) {
		set(9, value);
	}

	/**
	 * Getter for <code>shredding_report_paragraph.table_cell_span</code>.
	 */
	public Integer getTableCellSpan() {
		return (Integer) get(9);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	@Override
	public Record1<Integer> key() {
		// The raw cast narrows the inherited key record to one Integer column. With the key column
		// set to 42, key().value1() returns 42, and that value identifies the row for update,
		// delete and refresh.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached ShreddingReportParagraphRecord
	 */
	public ShreddingReportParagraphRecord() {
		// Binds the record to the static table instance, so every index-based get and set resolves
		// against that table's columns and data types.
		super(ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH);
	}

	/**
	 * Create a detached, initialised ShreddingReportParagraphRecord
	 */
	public ShreddingReportParagraphRecord(Integer id, Integer shreddingReportId, JSONB stats, Integer tableId, Integer tableRowIndex, Integer tableCellIndex, Integer index, Integer wordCount, Integer sentenceCount, Integer tableCellSpan) {
		super(ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH);

		// Each setter flags its field as changed even when the argument is null, so right after
		// this block all ten columns count as changed.
		setId(id);
		setShreddingReportId(shreddingReportId);
		setStats(stats);
		setTableId(tableId);
		setTableRowIndex(tableRowIndex);
		setTableCellIndex(tableCellIndex);
		setIndex(index);
		setWordCount(wordCount);
		setSentenceCount(sentenceCount);
		setTableCellSpan(tableCellSpan);
		// resetChangedOnNotNull clears the changed flag on NOT NULL columns that received null,
		// such as a null id. A later insert then leaves those columns out instead of sending an
		// explicit null.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised ShreddingReportParagraphRecord
	 */
	public ShreddingReportParagraphRecord(com.calvitra.documentstore.db.tables.pojos.ShreddingReportParagraph value) {
		super(ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH);

		// A null pojo skips every setter and the reset. The result equals a record from the
		// no-argument constructor: all ten values are null and nothing is flagged as changed.
		if (value != null) {
			setId(value.getId());
			setShreddingReportId(value.getShreddingReportId());
			setStats(value.getStats());
			setTableId(value.getTableId());
			setTableRowIndex(value.getTableRowIndex());
			setTableCellIndex(value.getTableCellIndex());
			setIndex(value.getIndex());
			setWordCount(value.getWordCount());
			setSentenceCount(value.getSentenceCount());
			setTableCellSpan(value.getTableCellSpan());
			resetChangedOnNotNull();
		}
	}
}
