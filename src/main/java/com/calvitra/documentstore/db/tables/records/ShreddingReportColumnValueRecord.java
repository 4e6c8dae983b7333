/*
 * Represents one row of shredding_report_column_value as an updatable jOOQ record with five slots:
 * id, column_id, value, color and position at indexes 0 to 4. Its value is a plain String, unlike
 * the JSONB value of the cell value record, and position is the only ordering field it holds.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ShreddingReportColumnValue;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * A SR column value
 * 
 *
 */
public class ShreddingReportColumnValueRecord extends UpdatableRecordImpl<com.calvitra.documentstore.db.tables.records.ShreddingReportColumnValueRecord> {

	private static final long serialVersionUID = 1L;

	/**
	 * Setter for <code>public.shredding_report_column_value.id</code>.
	 */
	public void setId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column_value.id</code>.
	 */
	public Integer getId() {
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>public.shredding_report_column_value.column_id</code>.
	 */
	public void setColumnId(Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column_value.column_id</code>.
	 */
	public Integer getColumnId() {
		// An Integer kept as stored; nothing here checks it against the id of a column record.
		return (Integer) get(1);
	}

	/**
	 * Setter for <code>public.shredding_report_column_value.value</code>. The value of the column
	 * 
	 */
	public void setValue(String value) {
		set(2, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column_value.value</code>. The value of the column
	 * 
	 */
	public String getValue() {
		// The value comes back as plain text, and it may be null when unset.
		return (String) get(2);
	}

	/**
	 * Setter for <code>public.shredding_report_column_value.color</code>. The color of this column value
	 * 
	 */
	public void setColor(String value) {
		set(3, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column_value.color</code>. The color of this column value
	 * 
	 */
	public String getColor() {
		return (String) get(3);
	}

	/**
	 * Setter for <code>public.shredding_report_column_value.position</code>. The ordering of this value
	 * 
	 */
	public void setPosition(Integer value) {
		set(4, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column_value.position</code>. The ordering of this value
	 * 
	 */
	public Integer getPosition() {
		// Returned as stored. The record does not keep positions unique among the values of one
		// column.
		return (Integer) get(4);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record1<Integer> key() {
		// Narrows the key to one Integer column; the cast throws ClassCastException if the key
		// gained columns.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached ShreddingReportColumnValueRecord
	 */
	public ShreddingReportColumnValueRecord() {
		super(ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE);
	}

	/**
	 * Create a detached, initialised ShreddingReportColumnValueRecord
	 */
	public ShreddingReportColumnValueRecord(Integer id, Integer columnId, String value, String color, Integer position) {
		// The arguments go to slots 0 to 4 in order, so color, the fourth, lands in slot 3. id,
		// columnId and position are all Integer and are not checked for order.
		super(ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE);

		set(0, id);
		set(1, columnId);
		set(2, value);
		set(3, color);
		set(4, position);
		// Runs after all five slots are set, so the changed flags reflect the complete initial
		// values.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised ShreddingReportColumnValueRecord
	 */
	public ShreddingReportColumnValueRecord(com.calvitra.documentstore.db.tables.pojos.ShreddingReportColumnValue value) {
		// The pojo needs its full package name because its simple name clashes with the imported
		// table class ShreddingReportColumnValue.
		super(ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE);

		// A null pojo gives an empty record without an exception, and the reset is skipped.
		if (value != null) {
			set(0, value.getId());
			set(1, value.getColumnId());
			set(2, value.getValue());
			set(3, value.getColor());
			set(4, value.getPosition());
			resetChangedOnNotNull();
		}
	}
}
