/*
 * Holds one row of shredding_template_columns as a mutable jOOQ record with fifteen slots. The
 * slots cover template and group references, naming and type, header color, position and width,
 * number formatting, three behaviour flags and a formula expression. All accessors go through
 * index-based get and set. Setters mark fields as changed, and the inherited store and update
 * write only those fields, located by the single Integer key from key(). The all-values and pojo
 * constructors set every slot in column order and then reset the flags of NOT NULL columns that
 * received null.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ShreddingTemplateColumns;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

public class ShreddingTemplateColumnsRecord extends UpdatableRecordImpl<ShreddingTemplateColumnsRecord> {

	/**
	 * Constant serialization version; changing it breaks deserialization of stored instances.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * Setter for <code>shredding_template_columns.id</code>.
	 */
	public void setId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>shredding_template_columns.id</code>.
	 */
	public Integer getId() {
		// The index must equal id's position in the SHREDDING_TEMPLATE_COLUMNS field list; a
		// mismatch returns another column's value or throws ClassCastException.
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>shredding_template_columns.template_id</code>.
	 */
	public void setTemplateId(Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>shredding_template_columns.template_id</code>.
	 */
	public Integer getTemplateId() {
		return (Integer) get(1);
	}

	/**
	 * Setter for <code>shredding_template_columns.group_id</code>.
	 */
	public void setGroupId(Integer value) {
		set(2, value);
	}

	/**
	 * Getter for <code>shredding_template_columns.group_id</code>.
	 */
	public Integer getGroupId() {
		// group_id is a boxed Integer, so a column with no group reads back as null rather than as
		// 0.
		return (Integer) get(2);
	}

	/**
	 * Setter for <code>shredding_template_columns.name</code>.
	 */
	public void setName(String value) {
		set(3, value);
	}

	/**
	 * Getter for <code>shredding_template_columns.name</code>.
	 */
	public String getName() {
		return (String) get(3);
	}

	/**
	 * Setter for <code>shredding_template_columns.column_type</code>.
	 */
	public void setColumnType(String value) {
		set(4, value);
	}

	/**
	 * Getter for <code>shredding_template_columns.column_type</code>.
	 */
	public String getColumnType() {
		// column_type is free text here; nothing in the record restricts it to a fixed set of
		// values.
		return (String) get(4);
	}

	/**
	 * Setter for <code>shredding_template_columns.header_color</code>.
	 */
	public void setHeaderColor(String value) {
		set(5, value);
	}

	/**
	 * Getter for <code>shredding_template_columns.header_color</code>.
	 */
	public String getHeaderColor() {
		return (String) get(5);
	}

	/**
	 * Setter for <code>shredding_template_columns.position</code>.
	 */
	public void setPosition(Integer value) {
		set(6, value);
	}

	/**
	 * Getter for <code>shredding_template_columns.position</code>.
	 */
	public Integer getPosition() {
		return (Integer) get(6);
	}

	/**
	 * Setter for <code>shredding_template_columns.width</code>.
	 */
	public void setWidth(Integer value) {
		set(7, value);
	}

	/**
	 * Getter for <code>shredding_template_columns.width</code>.
	 */
	public Integer getWidth() {
		// Null when no width is stored; callers that add widths must handle null before unboxing.
		return (Integer) get(7);
	}

	/**
	 * Setter for <code>shredding_template_columns.number_format</code>.
	 */
	public void setNumberFormat(String value) {
		set(8, value);
	}

	/**
	 * Getter for <code>shredding_template_columns.number_format</code>.
	 */
	public String getNumberFormat() {
		// number_format, number_unit and number_unit_position are three independent Strings, and
		// setting one never changes another.
		return (String) get(8);
	}

	/**
	 * Setter for <code>shredding_template_columns.number_unit</code>.
	 */
	public void setNumberUnit(String value) {
		set(9, value);
	}

	/**
	 * Getter for <code>shredding_template_columns.number_unit</code>.
	 */
	public String getNumberUnit() {
		return (String) get(9);
	}

	/**
	 * Setter for <code>shredding_template_columns.number_unit_position</code>.
	 */
	public void setNumberUnitPosition(String value) {
		set(10, value);
	}

	/**
	 * Getter for <code>shredding_template_columns.number_unit_position</code>.
	 */
	public String getNumberUnitPosition() {
		return (String) get(10);
	}

	/**
	 * Setter for <code>shredding_template_columns.pinned</code>.
	 */
	public void setPinned(Boolean value) {
		set(11, value);
	}

	/**
	 * Getter for <code>shredding_template_columns.pinned</code>.
	 */
	public Boolean getPinned() {
		// Tri-state Boolean, so use Boolean.TRUE.equals(getPinned()) to treat null as false;
		// getRepeatable and getRenamable behave the same way.
		return (Boolean) get(11);
	}

	/**
	 * Setter for <code>shredding_template_columns.repeatable</code>.
	 */
	public void setRepeatable(Boolean value) {
		set(12, value);
	}

	/**
	 * Getter for <code>shredding_template_columns.repeatable</code>.
	 */
	public Boolean getRepeatable() {
		return (Boolean) get(12);
	}

	/**
	 * Setter for <code>shredding_template_columns.renamable</code>.
	 */
	public void setRenamable(Boolean value) {
		set(13, value);
	}

	/**
	 * Getter for <code>shredding_template_columns.renamable</code>.
	 */
	public Boolean getRenamable() {
		return (Boolean) get(13);
	}

	/**
	 * Setter for <code>shredding_template_columns.formula_expr</code>.
	 */
	public void setFormulaExpr(String value) {
		set(14, value);
	}

	/**
	 * Getter for <code>shredding_template_columns.formula_expr</code>.
	 */
	public String getFormulaExpr() {
		// Slot 14 is the last slot. The expression is returned as stored text and is neither
		// parsed nor evaluated here.
		return (String) get(14);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	@Override
	public Record1<Integer> key() {
		// Unchecked narrowing to a one-column Integer key, which update and delete use to find the
		// row.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached ShreddingTemplateColumnsRecord
	 */
	public ShreddingTemplateColumnsRecord() {
		// Supplies the table descriptor whose fifteen columns give slots 0 to 14 their meaning and
		// types.
		super(ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS);
	}

	/**
	 * Create a detached, initialised ShreddingTemplateColumnsRecord
	 */
	public ShreddingTemplateColumnsRecord(Integer id, Integer templateId, Integer groupId, String name, String columnType, String headerColor, Integer position, Integer width, String numberFormat, String numberUnit, String numberUnitPosition, Boolean pinned, Boolean repeatable, Boolean renamable, String formulaExpr) {
		super(ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS);

		// Each setter flags its slot as changed, null or not, before the reset below runs.
		setId(id);
		setTemplateId(templateId);
		setGroupId(groupId);
		setName(name);
		setColumnType(columnType);
		setHeaderColor(headerColor);
		setPosition(position);
		setWidth(width);
		setNumberFormat(numberFormat);
		setNumberUnit(numberUnit);
		setNumberUnitPosition(numberUnitPosition);
		setPinned(pinned);
		setRepeatable(repeatable);
		setRenamable(renamable);
		setFormulaExpr(formulaExpr);
		// A column declared NOT NULL that received null, such as id on a new row, loses its
		// changed flag, so an insert lets the database supply the value.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised ShreddingTemplateColumnsRecord
	 */
	public ShreddingTemplateColumnsRecord(com.calvitra.documentstore.db.tables.pojos.ShreddingTemplateColumns value) {
		super(ShreddingTemplateColumns.SHREDDING_TEMPLATE_COLUMNS);

		// Without a pojo, all fifteen values stay null and unflagged.
		if (value != null) {
			setId(value.getId());
			setTemplateId(value.getTemplateId());
			setGroupId(value.getGroupId());
			setName(value.getName());
			setColumnType(value.getColumnType());
			setHeaderColor(value.getHeaderColor());
			setPosition(value.getPosition());
			setWidth(value.getWidth());
			setNumberFormat(value.getNumberFormat());
			setNumberUnit(value.getNumberUnit());
			setNumberUnitPosition(value.getNumberUnitPosition());
			setPinned(value.getPinned());
			setRepeatable(value.getRepeatable());
			setRenamable(value.getRenamable());
			setFormulaExpr(value.getFormulaExpr());
			resetChangedOnNotNull();
		}
	}
}
