/*
 * Holds one row of shredding_report_column in an updatable jOOQ record of eighteen slots, 0
 * through 17, in the SHREDDING_REPORT_COLUMN field order. Besides its own id, a row carries four
 * more Integer id fields, followed by naming, display and number-format settings. Each accessor is
 * a cast over get or set at a fixed index, so adding or reordering table fields means renumbering
 * every index after the change. The constructors copy slots in order and reset the changed flags,
 * and key() narrows the primary key to one Integer column.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ShreddingReportColumn;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * A SR column
 * 
 *
 */
public class ShreddingReportColumnRecord extends UpdatableRecordImpl<com.calvitra.documentstore.db.tables.records.ShreddingReportColumnRecord> {

	private static final long serialVersionUID = 1L;

	/**
	 * Setter for <code>public.shredding_report_column.id</code>.
	 */
	public void setId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column.id</code>.
	 */
	public Integer getId() {
		// Null until an id is loaded or set, for example on a record built with the no-argument
		// constructor.
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>public.shredding_report_column.shredding_report_id</code>.
	 */
	public void setShreddingReportId(Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column.shredding_report_id</code>.
	 */
	public Integer getShreddingReportId() {
		// A plain Integer; this record does not check that a matching report row exists.
		return (Integer) get(1);
	}

	/**
	 * Setter for <code>public.shredding_report_column.group_id</code>.
	 */
	public void setGroupId(Integer value) {
		set(2, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column.group_id</code>.
	 */
	public Integer getGroupId() {
		// Returned as stored, and it may be null.
		return (Integer) get(2);
	}

	/**
	 * Setter for <code>public.shredding_report_column.source_column_id</code>.
	 */
	public void setSourceColumnId(Integer value) {
		set(3, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column.source_column_id</code>.
	 */
	public Integer getSourceColumnId() {
		// source_column_id (slot 3) and duplicated_from_id (slot 4) are separate slots of the same
		// type, and setting one never changes the other.
		return (Integer) get(3);
	}

	/**
	 * Setter for <code>public.shredding_report_column.duplicated_from_id</code>.
	 */
	public void setDuplicatedFromId(Integer value) {
		set(4, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column.duplicated_from_id</code>.
	 */
	public Integer getDuplicatedFromId() {
		return (Integer) get(4);
	}

	/**
	 * Setter for <code>public.shredding_report_column.name</code>. The name or title of the column
	 * 
	 */
	public void setName(String value) {
		set(5, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column.name</code>. The name or title of the column
	 * 
	 */
	public String getName() {
		// name is slot 5 and name_key is slot 6; setting one leaves the other unchanged.
		return (String) get(5);
	}

	/**
	 * Setter for <code>public.shredding_report_column.name_key</code>.
	 */
	public void setNameKey(String value) {
		set(6, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column.name_key</code>.
	 */
	public String getNameKey() {
		return (String) get(6);
	}

	/**
	 * Setter for <code>public.shredding_report_column.column_type</code>. The type of column
	 * 
	 */
	public void setColumnType(String value) {
		set(7, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column.column_type</code>. The type of column
	 * 
	 */
	public String getColumnType() {
		// A free String; this class applies no fixed set of allowed values.
		return (String) get(7);
	}

	/**
	 * Setter for <code>public.shredding_report_column.header_color</code>. the background color of the column header
	 * 
	 */
	public void setHeaderColor(String value) {
		set(8, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column.header_color</code>. the background color of the column header
	 * 
	 */
	public String getHeaderColor() {
		return (String) get(8);
	}

	/**
	 * Setter for <code>public.shredding_report_column.position</code>. the order of the column in the group
	 * 
	 */
	public void setPosition(Integer value) {
		set(9, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column.position</code>. the order of the column in the group
	 * 
	 */
	public Integer getPosition() {
		// Returned as stored. Nothing here keeps positions unique or without gaps within a group.
		return (Integer) get(9);
	}

	/**
	 * Setter for <code>public.shredding_report_column.width</code>. the width of the column
	 * 
	 */
	public void setWidth(Integer value) {
		set(10, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column.width</code>. the width of the column
	 * 
	 */
	public Integer getWidth() {
		// The type is Integer, so null comes back when no width was stored, and unboxing it throws
		// NullPointerException.
		return (Integer) get(10);
	}

	/**
	 * Setter for <code>public.shredding_report_column.number_format</code>. the format of the number to be displayed
	 * 
	 */
	public void setNumberFormat(String value) {
		set(11, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column.number_format</code>. the format of the number to be displayed
	 * 
	 */
	public String getNumberFormat() {
		// number_format, number_unit and number_unit_position are independent String slots, 11 to
		// 13. This record does not check that they are consistent with one another or with
		// column_type.
		return (String) get(11);
	}

	/**
	 * Setter for <code>public.shredding_report_column.number_unit</code>. the unit that comes with the number if there is any
	 * 
	 */
	public void setNumberUnit(String value) {
		set(12, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column.number_unit</code>. the unit that comes with the number if there is any
	 * 
	 */
	public String getNumberUnit() {
		return (String) get(12);
	}

	/**
	 * Setter for <code>public.shredding_report_column.number_unit_position</code>. the position where the unit is if there is one
	 * 
	 */
	public void setNumberUnitPosition(String value) {
		set(13, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column.number_unit_position</code>. the position where the unit is if there is one
	 * 
	 */
	public String getNumberUnitPosition() {
		return (String) get(13);
	}

	/**
	 * Setter for <code>public.shredding_report_column.pinned</code>. the pinning position of the column
	 * 
	 */
	public void setPinned(Boolean value) {
		set(14, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column.pinned</code>. the pinning position of the column
	 * 
	 */
	public Boolean getPinned() {
		// The slot holds a Boolean, so only true, false or null come back, not a position value.
		return (Boolean) get(14);
	}

	/**
	 * Setter for <code>public.shredding_report_column.repeatable</code>. whether this is a repeatable column
	 * 
	 */
	public void setRepeatable(Boolean value) {
		set(15, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column.repeatable</code>. whether this is a repeatable column
	 * 
	 */
	public Boolean getRepeatable() {
		// The type is Boolean, so null is possible, and unboxing it in a condition throws
		// NullPointerException.
		return (Boolean) get(15);
	}

	/**
	 * Setter for <code>public.shredding_report_column.renamable</code>. whether this is a renamable column
	 * 
	 */
	public void setRenamable(Boolean value) {
		set(16, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column.renamable</code>. whether this is a renamable column
	 * 
	 */
	public Boolean getRenamable() {
		return (Boolean) get(16);
	}

	/**
	 * Setter for <code>public.shredding_report_column.formula_expr</code>.
	 */
	public void setFormulaExpr(String value) {
		set(17, value);
	}

	/**
	 * Getter for <code>public.shredding_report_column.formula_expr</code>.
	 */
	public String getFormulaExpr() {
		// Returned as the raw String; nothing in this record parses or evaluates it.
		return (String) get(17);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record1<Integer> key() {
		// The raw cast to Record1 throws ClassCastException if the primary key ever spans more
		// than one column.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached ShreddingReportColumnRecord
	 */
	public ShreddingReportColumnRecord() {
		// Binds the record to SHREDDING_REPORT_COLUMN, so all eighteen indexes resolve against
		// that table; every slot starts unset.
		super(ShreddingReportColumn.SHREDDING_REPORT_COLUMN);
	}

	/**
	 * Create a detached, initialised ShreddingReportColumnRecord
	 */
	public ShreddingReportColumnRecord(Integer id, Integer shreddingReportId, Integer groupId, Integer sourceColumnId, Integer duplicatedFromId, String name, String nameKey, String columnType, String headerColor, Integer position, Integer width, String numberFormat, String numberUnit, String numberUnitPosition, Boolean pinned, Boolean repeatable, Boolean renamable, String formulaExpr) {
		// The eighteen arguments map one to one onto slots 0 to 17: pinned, the fifteenth, lands
		// in slot 14, and formulaExpr, the last, in slot 17. With eight String, seven Integer and
		// three Boolean parameters, swapping two of the same type still compiles but stores the
		// wrong values.
		super(ShreddingReportColumn.SHREDDING_REPORT_COLUMN);

		set(0, id);
		set(1, shreddingReportId);
		set(2, groupId);
		set(3, sourceColumnId);
		set(4, duplicatedFromId);
		set(5, name);
		set(6, nameKey);
		set(7, columnType);
		set(8, headerColor);
		set(9, position);
		set(10, width);
		set(11, numberFormat);
		set(12, numberUnit);
		set(13, numberUnitPosition);
		set(14, pinned);
		set(15, repeatable);
		set(16, renamable);
		set(17, formulaExpr);
		// Runs only after the last slot is filled, so the flags it leaves cover the whole initial
		// row.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised ShreddingReportColumnRecord
	 */
	public ShreddingReportColumnRecord(com.calvitra.documentstore.db.tables.pojos.ShreddingReportColumn value) {
		// The pojo needs its full package name because its simple name clashes with the imported
		// table class ShreddingReportColumn.
		super(ShreddingReportColumn.SHREDDING_REPORT_COLUMN);

		// A null pojo leaves all eighteen slots unset and skips the reset.
		if (value != null) {
			set(0, value.getId());
			set(1, value.getShreddingReportId());
			set(2, value.getGroupId());
			set(3, value.getSourceColumnId());
			set(4, value.getDuplicatedFromId());
			set(5, value.getName());
			set(6, value.getNameKey());
			set(7, value.getColumnType());
			set(8, value.getHeaderColor());
			set(9, value.getPosition());
			set(10, value.getWidth());
			set(11, value.getNumberFormat());
			set(12, value.getNumberUnit());
			set(13, value.getNumberUnitPosition());
			set(14, value.getPinned());
			set(15, value.getRepeatable());
			set(16, value.getRenamable());
			set(17, value.getFormulaExpr());
			resetChangedOnNotNull();
		}
	}
}
