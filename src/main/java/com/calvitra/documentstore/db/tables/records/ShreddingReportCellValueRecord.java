/*
 * Carries one row of shredding_report_cell_value as an updatable jOOQ record with eight slots in
 * the SHREDDING_REPORT_CELL_VALUE field order. The id at slot 0 is a Long and the only Long slot,
 * so key() narrows the primary key to Record1 of Long. The value at slot 4 is JSONB, held in
 * jOOQ's JSON wrapper; nothing here parses it. The constructors copy slots in order and then reset
 * the changed flags.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ShreddingReportCellValue;

import java.time.OffsetDateTime;

import org.jooq.JSONB;
import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * A SR cell value
 * 
 *
 */
public class ShreddingReportCellValueRecord extends UpdatableRecordImpl<com.calvitra.documentstore.db.tables.records.ShreddingReportCellValueRecord> {

	private static final long serialVersionUID = 1L;

	/**
	 * Setter for <code>public.shredding_report_cell_value.id</code>.
	 */
	public void setId(Long value) {
		set(0, value);
	}

	/**
	 * Getter for <code>public.shredding_report_cell_value.id</code>.
	 */
	public Long getId() {
		// The id is a Long, unlike the Integer ids of the column and group records, so comparing
		// or passing it between them needs an explicit conversion.
		return (Long) get(0);
	}

	/**
	 * Setter for <code>public.shredding_report_cell_value.column_id</code>.
	 */
	public void setColumnId(Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>public.shredding_report_cell_value.column_id</code>.
	 */
	public Integer getColumnId() {
		return (Integer) get(1);
	}

	/**
	 * Setter for <code>public.shredding_report_cell_value.paragraph_id</code>.
	 */
	public void setParagraphId(Integer value) {
		set(2, value);
	}

	/**
	 * Getter for <code>public.shredding_report_cell_value.paragraph_id</code>.
	 */
	public Integer getParagraphId() {
		return (Integer) get(2);
	}

	/**
	 * Setter for <code>public.shredding_report_cell_value.sentence_start</code>.
	 */
	public void setSentenceStart(Integer value) {
		set(3, value);
	}

	/**
	 * Getter for <code>public.shredding_report_cell_value.sentence_start</code>.
	 */
	public Integer getSentenceStart() {
		// Returned as stored; no range check ties it to paragraph_id.
		return (Integer) get(3);
	}

	/**
	 * Setter for <code>public.shredding_report_cell_value.value</code>. The value of the cell
	 * 
	 */
	public void setValue(JSONB value) {
		set(4, value);
	}

	/**
	 * Getter for <code>public.shredding_report_cell_value.value</code>. The value of the cell
	 * 
	 */
	public JSONB getValue() {
		// JSONB only wraps the JSON text. Callers read that text with data() and must parse it
		// themselves, and a null return means the column is SQL NULL or unset.
		return (JSONB) get(4);
	}

	/**
	 * Setter for <code>public.shredding_report_cell_value.updated_by</code>.
	 */
	public void setUpdatedBy(String value) {
		set(5, value);
	}

	/**
	 * Getter for <code>public.shredding_report_cell_value.updated_by</code>.
	 */
	public String getUpdatedBy() {
		return (String) get(5);
	}

	/**
	 * Setter for <code>public.shredding_report_cell_value.updated_at</code>.
	 */
	public void setUpdatedAt(OffsetDateTime value) {
		set(6, value);
	}

	/**
	 * Getter for <code>public.shredding_report_cell_value.updated_at</code>.
	 */
	public OffsetDateTime getUpdatedAt() {
		return (OffsetDateTime) get(6);
	}

	/**
	 * Setter for <code>public.shredding_report_cell_value.cell_id</code>.
	 */
	public void setCellId(Integer value) {
		set(7, value);
	}

	/**
	 * Getter for <code>public.shredding_report_cell_value.cell_id</code>.
	 */
	public Integer getCellId() {
		// cell_id sits in the last slot, 7, after the audit fields, not next to column_id and
		// paragraph_id.
		return (Integer) get(7);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record1<Long> key() {
		// super.key() is cast to Record1; it would throw ClassCastException if the primary key
		// gained columns.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached ShreddingReportCellValueRecord
	 */
	public ShreddingReportCellValueRecord() {
		super(ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE);
	}

	/**
	 * Create a detached, initialised ShreddingReportCellValueRecord
	 */
	public ShreddingReportCellValueRecord(Long id, Integer columnId, Integer paragraphId, Integer sentenceStart, JSONB value, String updatedBy, OffsetDateTime updatedAt, Integer cellId) {
		// value, the fifth argument, goes to slot 4. columnId, paragraphId, sentenceStart and
		// cellId are all Integer, so the compiler cannot catch them being passed in the wrong
		// order.
		super(ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE);

		set(0, id);
		set(1, columnId);
		set(2, paragraphId);
		set(3, sentenceStart);
		set(4, value);
		set(5, updatedBy);
		set(6, updatedAt);
		set(7, cellId);
		// Runs after all eight slots are set, so the flags it leaves apply to the complete initial
		// row.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised ShreddingReportCellValueRecord
	 */
	public ShreddingReportCellValueRecord(com.calvitra.documentstore.db.tables.pojos.ShreddingReportCellValue value) {
		// The pojo needs its full package name because its simple name clashes with the imported
		// table class ShreddingReportCellValue.
		super(ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE);

		// A null pojo gives an empty detached record, and the reset is skipped.
		if (value != null) {
			set(0, value.getId());
			set(1, value.getColumnId());
			set(2, value.getParagraphId());
			set(3, value.getSentenceStart());
			set(4, value.getValue());
			set(5, value.getUpdatedBy());
			set(6, value.getUpdatedAt());
			set(7, value.getCellId());
			resetChangedOnNotNull();
		}
	}
}
