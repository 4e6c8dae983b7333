/*
 * Holds one row of shredding_report_group as an updatable jOOQ record of nine slots, 0 to 8, in
 * the SHREDDING_REPORT_GROUP field order. It shares repeatable, renamable and duplicated_from_id
 * with the column record, but here they sit at slots 6, 7 and 8 instead of 15, 16 and 4, so
 * index-based code cannot be shared between the two. The constructors copy slots in order and
 * reset the changed flags, and key() narrows the primary key to one Integer column.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ShreddingReportGroup;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * A SR group
 * 
 *
 */
public class ShreddingReportGroupRecord extends UpdatableRecordImpl<com.calvitra.documentstore.db.tables.records.ShreddingReportGroupRecord> {

	private static final long serialVersionUID = 1L;

	/**
	 * Setter for <code>public.shredding_report_group.id</code>.
	 */
	public void setId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>public.shredding_report_group.id</code>.
	 */
	public Integer getId() {
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>public.shredding_report_group.shredding_report_id</code>.
	 */
	public void setShreddingReportId(Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>public.shredding_report_group.shredding_report_id</code>.
	 */
	public Integer getShreddingReportId() {
		// A plain Integer; this record does not check that a matching report row exists.
		return (Integer) get(1);
	}

	/**
	 * Setter for <code>public.shredding_report_group.source_group_id</code>. The source group id of this group.
	 */
	public void setSourceGroupId(Integer value) {
		set(2, value);
	}

	/**
	 * Getter for <code>public.shredding_report_group.source_group_id</code>. The source group id of this group.
	 */
	public Integer getSourceGroupId() {
		// Returned as stored. It may be null, and this class does not check it against getId().
		return (Integer) get(2);
	}

	/**
	 * Setter for <code>public.shredding_report_group.name</code>. The group name
	 * 
	 */
	public void setName(String value) {
		set(3, value);
	}

	/**
	 * Getter for <code>public.shredding_report_group.name</code>. The group name
	 * 
	 */
	public String getName() {
		return (String) get(3);
	}

	/**
	 * Setter for <code>public.shredding_report_group.color</code>. The group color
	 */
	public void setColor(String value) {
		set(4, value);
	}

	/**
	 * Getter for <code>public.shredding_report_group.color</code>. The group color
	 */
	public String getColor() {
		return (String) get(4);
	}

	/**
	 * Setter for <code>public.shredding_report_group.position</code>. the position of the group among all other groups
	 * 
	 */
	public void setPosition(Integer value) {
		set(5, value);
	}

	/**
	 * Getter for <code>public.shredding_report_group.position</code>. the position of the group among all other groups
	 * 
	 */
	public Integer getPosition() {
		// Returned as stored; nothing here keeps group positions unique or without gaps.
		return (Integer) get(5);
	}

	/**
	 * Setter for <code>public.shredding_report_group.repeatable</code>. whether this is a repeatable group
	 * 
	 */
	public void setRepeatable(Boolean value) {
		set(6, value);
	}

	/**
	 * Getter for <code>public.shredding_report_group.repeatable</code>. whether this is a repeatable group
	 * 
	 */
	public Boolean getRepeatable() {
		// The type is Boolean, so null is possible, and unboxing it in a condition throws
		// NullPointerException.
		return (Boolean) get(6);
	}

	/**
	 * Setter for <code>public.shredding_report_group.renamable</code>. whether this is a renamable group
	 * 
	 */
	public void setRenamable(Boolean value) {
		set(7, value);
	}

	/**
	 * Getter for <code>public.shredding_report_group.renamable</code>. whether this is a renamable group
	 * 
	 */
	public Boolean getRenamable() {
		return (Boolean) get(7);
	}

	/**
	 * Setter for <code>public.shredding_report_group.duplicated_from_id</code>.
	 */
	public void setDuplicatedFromId(Integer value) {
		set(8, value);
	}

	/**
	 * Getter for <code>public.shredding_report_group.duplicated_from_id</code>.
	 */
	public Integer getDuplicatedFromId() {
		// duplicated_from_id is the last slot here, 8, unlike its slot 4 in the column record.
		return (Integer) get(8);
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
	 * Create a detached ShreddingReportGroupRecord
	 */
	public ShreddingReportGroupRecord() {
		super(ShreddingReportGroup.SHREDDING_REPORT_GROUP);
	}

	/**
	 * Create a detached, initialised ShreddingReportGroupRecord
	 */
	public ShreddingReportGroupRecord(Integer id, Integer shreddingReportId, Integer sourceGroupId, String name, String color, Integer position, Boolean repeatable, Boolean renamable, Integer duplicatedFromId) {
		// The arguments go to slots in order: name, the fourth, lands in slot 3 and
		// duplicatedFromId, the ninth, in slot 8. Its five Integer parameters can be swapped
		// without a compile error.
		super(ShreddingReportGroup.SHREDDING_REPORT_GROUP);

		set(0, id);
		set(1, shreddingReportId);
		set(2, sourceGroupId);
		set(3, name);
		set(4, color);
		set(5, position);
		set(6, repeatable);
		set(7, renamable);
		set(8, duplicatedFromId);
		// Runs after all nine slots are set, so the flags it leaves cover the complete initial
		// row.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised ShreddingReportGroupRecord
	 */
	public ShreddingReportGroupRecord(com.calvitra.documentstore.db.tables.pojos.ShreddingReportGroup value) {
		// The pojo needs its full package name because its simple name clashes with the imported
		// table class ShreddingReportGroup.
		super(ShreddingReportGroup.SHREDDING_REPORT_GROUP);

		// A null pojo leaves all nine slots unset and skips the reset.
		if (value != null) {
			set(0, value.getId());
			set(1, value.getShreddingReportId());
			set(2, value.getSourceGroupId());
			set(3, value.getName());
			set(4, value.getColor());
			set(5, value.getPosition());
			set(6, value.getRepeatable());
			set(7, value.getRenamable());
			set(8, value.getDuplicatedFromId());
			resetChangedOnNotNull();
		}
	}
}
