/*
 * Holds one row of shredding_template_column_values as a mutable jOOQ record with five slots: id,
 * column reference, value text, color and position. Typed accessors read and write by slot and
 * mark fields as changed for the inherited store and update. key() returns the single Integer
 * primary key, and the two filling constructors reset the flags of NOT NULL columns given null.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ShreddingTemplateColumnValues;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

public class ShreddingTemplateColumnValuesRecord extends UpdatableRecordImpl<ShreddingTemplateColumnValuesRecord> {

	private static final long serialVersionUID = 1;

	/**
	 * Setter for <code>shredding_template_column_values.id</code>.
	 */
	public void setId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>shredding_template_column_values.id</code>.
	 */
	public Integer getId() {
		// Slot 0. The indexes 0 to 4 must track the column order of the table descriptor passed to
		// super.
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>shredding_template_column_values.column_id</code>.
	 */
	public void setColumnId(Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>shredding_template_column_values.column_id</code>.
	 */
	public Integer getColumnId() {
		return (Integer) get(1);
	}

	/**
	 * Setter for <code>shredding_template_column_values.value</code>.
	 */
	public void setValue(String value) {
		set(2, value);
	}

	/**
	 * Getter for <code>shredding_template_column_values.value</code>.
	 */
	public String getValue() {
		// getValue() takes no arguments, so it overloads rather than hides the inherited getValue
		// variants that take a field or a name. The same applies to setValue(String) and the
		// two-argument setValue(Field, value).
		return (String) get(2);
	}

	/**
	 * Setter for <code>shredding_template_column_values.color</code>.
	 */
	public void setColor(String value) {
		set(3, value);
	}

	/**
	 * Getter for <code>shredding_template_column_values.color</code>.
	 */
	public String getColor() {
		return (String) get(3);
	}

	/**
	 * Setter for <code>shredding_template_column_values.position</code>.
	 */
	public void setPosition(Integer value) {
		set(4, value);
	}

	/**
	 * Getter for <code>shredding_template_column_values.position</code>.
	 */
	public Integer getPosition() {
		// A null position comes back as null; sorting with
		// Comparator.comparingInt(...::getPosition) throws on such a record.
		return (Integer) get(4);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	@Override
	public Record1<Integer> key() {
		// The unchecked cast exposes the one Integer primary key column that update and delete
		// use.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached ShreddingTemplateColumnValuesRecord
	 */
	public ShreddingTemplateColumnValuesRecord() {
		super(ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES);
	}

	/**
	 * Create a detached, initialised ShreddingTemplateColumnValuesRecord
	 */
	public ShreddingTemplateColumnValuesRecord(Integer id, Integer columnId, String value, String color, Integer position) {
		super(ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES);

		setId(id);
		setColumnId(columnId);
		setValue(value);
		setColor(color);
		setPosition(position);
		// Clears the flags on NOT NULL columns set to null, for example a null id, so an insert
		// omits them.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised ShreddingTemplateColumnValuesRecord
	 */
	public ShreddingTemplateColumnValuesRecord(com.calvitra.documentstore.db.tables.pojos.ShreddingTemplateColumnValues value) {
		super(ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES);

		// A null pojo yields an all-null record with no changed flags.
		if (value != null) {
			setId(value.getId());
			setColumnId(value.getColumnId());
			setValue(value.getValue());
			setColor(value.getColor());
			setPosition(value.getPosition());
			resetChangedOnNotNull();
		}
	}
}
