/*
 * Holds one row of shredding_template_groups as a mutable jOOQ record with seven slots: id,
 * template reference, name, color, position and two behaviour flags. Accessors read and write by
 * index, and setters flag fields as changed for the inherited store and update, which locate the
 * row through the single Integer key from key(). The value and pojo constructors call every setter
 * and then reset flags on NOT NULL columns left null.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ShreddingTemplateGroups;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

public class ShreddingTemplateGroupsRecord extends UpdatableRecordImpl<ShreddingTemplateGroupsRecord> {

	private static final long serialVersionUID = 1;

	/**
	 * Setter for <code>shredding_template_groups.id</code>.
	 */
	public void setId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>shredding_template_groups.id</code>.
	 */
	public Integer getId() {
		// Reads slot 0, which must stay aligned with id's position in the table descriptor.
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>shredding_template_groups.template_id</code>.
	 */
	public void setTemplateId(Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>shredding_template_groups.template_id</code>.
	 */
	public Integer getTemplateId() {
		// Template reference in slot 1. It is held as a plain Integer, with nothing here that
		// loads or checks the referenced template.
		return (Integer) get(1);
	}

	/**
	 * Setter for <code>shredding_template_groups.name</code>.
	 */
	public void setName(String value) {
		set(2, value);
	}

	/**
	 * Getter for <code>shredding_template_groups.name</code>.
	 */
	public String getName() {
		return (String) get(2);
	}

	/**
	 * Setter for <code>shredding_template_groups.color</code>.
	 */
	public void setColor(String value) {
		set(3, value);
	}

	/**
	 * Getter for <code>shredding_template_groups.color</code>.
	 */
	public String getColor() {
		return (String) get(3);
	}

	/**
	 * Setter for <code>shredding_template_groups.position</code>.
	 */
	public void setPosition(Integer value) {
		set(4, value);
	}

	/**
	 * Getter for <code>shredding_template_groups.position</code>.
	 */
	public Integer getPosition() {
		// Null when unset; comparing positions with compareTo or by unboxing needs a null check
		// first.
		return (Integer) get(4);
	}

	/**
	 * Setter for <code>shredding_template_groups.repeatable</code>.
	 */
	public void setRepeatable(Boolean value) {
		set(5, value);
	}

	/**
	 * Getter for <code>shredding_template_groups.repeatable</code>.
	 */
	public Boolean getRepeatable() {
		// Tri-state Boolean: Boolean.TRUE.equals(getRepeatable()) treats null as false, while
		// unboxing throws; getRenamable is the same.
		return (Boolean) get(5);
	}

	/**
	 * Setter for <code>shredding_template_groups.renamable</code>.
	 */
	public void setRenamable(Boolean value) {
		set(6, value);
	}

	/**
	 * Getter for <code>shredding_template_groups.renamable</code>.
	 */
	public Boolean getRenamable() {
		return (Boolean) get(6);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	@Override
	public Record1<Integer> key() {
		// The unchecked cast gives the one-column Integer key that update and delete use.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached ShreddingTemplateGroupsRecord
	 */
	public ShreddingTemplateGroupsRecord() {
		// Links the record to the table descriptor that defines the seven slots.
		super(ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS);
	}

	/**
	 * Create a detached, initialised ShreddingTemplateGroupsRecord
	 */
	public ShreddingTemplateGroupsRecord(Integer id, Integer templateId, String name, String color, Integer position, Boolean repeatable, Boolean renamable) {
		super(ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS);

		setId(id);
		setTemplateId(templateId);
		setName(name);
		setColor(color);
		setPosition(position);
		setRepeatable(repeatable);
		setRenamable(renamable);
		// Resets the changed flags that the setters above set on NOT NULL columns given null, so
		// an insert omits those columns.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised ShreddingTemplateGroupsRecord
	 */
	public ShreddingTemplateGroupsRecord(com.calvitra.documentstore.db.tables.pojos.ShreddingTemplateGroups value) {
		super(ShreddingTemplateGroups.SHREDDING_TEMPLATE_GROUPS);

		// A null pojo leaves every slot null and unflagged.
		if (value != null) {
			setId(value.getId());
			setTemplateId(value.getTemplateId());
			setName(value.getName());
			setColor(value.getColor());
			setPosition(value.getPosition());
			setRepeatable(value.getRepeatable());
			setRenamable(value.getRenamable());
			resetChangedOnNotNull();
		}
	}
}
