/*
 * Maps one row of requirement_type to an updatable jOOQ record whose eleven slots, 0 through 10,
 * follow the field order of the REQUIREMENT_TYPE table. Here id is slot 0 and workspace_id is slot
 * 1, the reverse of the readability record, so index-based code cannot be copied between the two
 * classes. Timestamps are OffsetDateTime and keep their offset. The constructors fill the slots in
 * order and then reset the changed flags, and key() narrows the primary key to one Integer column.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.RequirementType;

import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * List of requirement types
 * 
 *
 */
public class RequirementTypeRecord extends UpdatableRecordImpl<com.calvitra.documentstore.db.tables.records.RequirementTypeRecord> {

	private static final long serialVersionUID = 1L;

	/**
	 * Setter for <code>public.requirement_type.id</code>.
	 */
	public void setId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>public.requirement_type.id</code>.
	 */
	public Integer getId() {
		// Null until an id is loaded or set. A record built with the no-argument constructor
		// returns null here.
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>public.requirement_type.workspace_id</code>.
	 */
	public void setWorkspaceId(Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>public.requirement_type.workspace_id</code>.
	 */
	public Integer getWorkspaceId() {
		return (Integer) get(1);
	}

	/**
	 * Setter for <code>public.requirement_type.name</code>.
	 */
	public void setName(String value) {
		set(2, value);
	}

	/**
	 * Getter for <code>public.requirement_type.name</code>.
	 */
	public String getName() {
		return (String) get(2);
	}

	/**
	 * Setter for <code>public.requirement_type.colour</code>.
	 */
	public void setColour(String value) {
		set(3, value);
	}

	/**
	 * Getter for <code>public.requirement_type.colour</code>.
	 */
	public String getColour() {
		return (String) get(3);
	}

	/**
	 * Setter for <code>public.requirement_type.archived</code>.
	 */
	public void setArchived(Boolean value) {
		set(4, value);
	}

	/**
	 * Getter for <code>public.requirement_type.archived</code>.
	 */
	public Boolean getArchived() {
		// The type is Boolean, so true, false or null can come back, and unboxing null throws
		// NullPointerException.
		return (Boolean) get(4);
	}

	/**
	 * Setter for <code>public.requirement_type.merged_into_id</code>.
	 */
	public void setMergedIntoId(Integer value) {
		set(5, value);
	}

	/**
	 * Getter for <code>public.requirement_type.merged_into_id</code>.
	 */
	public Integer getMergedIntoId() {
		// Returned as stored. This class does not check that the value refers to an existing row
		// or differs from getId().
		return (Integer) get(5);
	}

	/**
	 * Setter for <code>public.requirement_type.created_by</code>. Who created the requirement type
	 * 
	 */
	public void setCreatedBy(String value) {
		set(6, value);
	}

	/**
	 * Getter for <code>public.requirement_type.created_by</code>. Who created the requirement type
	 * 
	 */
	public String getCreatedBy() {
		return (String) get(6);
	}

	/**
	 * Setter for <code>public.requirement_type.created_at</code>. When the requirement type was created
	 * 
	 */
	public void setCreatedAt(OffsetDateTime value) {
		set(7, value);
	}

	/**
	 * Getter for <code>public.requirement_type.created_at</code>. When the requirement type was created
	 * 
	 */
	public OffsetDateTime getCreatedAt() {
		// OffsetDateTime keeps the offset that was stored with the instant, so two equal instants
		// with different offsets are not equal under equals().
		return (OffsetDateTime) get(7);
	}

	/**
	 * Setter for <code>public.requirement_type.locked</code>. If this requirement type is locked for edits
	 * 
	 */
	public void setLocked(Boolean value) {
		set(8, value);
	}

	/**
	 * Getter for <code>public.requirement_type.locked</code>. If this requirement type is locked for edits
	 * 
	 */
	public Boolean getLocked() {
		// The type is Boolean, so null is possible on a row where this field was never set.
		return (Boolean) get(8);
	}

	/**
	 * Setter for <code>public.requirement_type.updated_by</code>. The author of the last updated requirement type
	 * 
	 */
	public void setUpdatedBy(String value) {
		set(9, value);
	}

	/**
	 * Getter for <code>public.requirement_type.updated_by</code>. The author of the last updated requirement type
	 * 
	 */
	public String getUpdatedBy() {
		return (String) get(9);
	}

	/**
	 * Setter for <code>public.requirement_type.last_updated</code>. When the requirement type was last updated
	 * 
	 */
	public void setLastUpdated(OffsetDateTime value) {
		set(10, value);
	}

	/**
	 * Getter for <code>public.requirement_type.last_updated</code>. When the requirement type was last updated
	 * 
	 */
	public OffsetDateTime getLastUpdated() {
		return (OffsetDateTime) get(10);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record1<Integer> key() {
		// Narrows the general key record to Record1. The cast throws ClassCastException if the
		// primary key ever spans more than one column.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached RequirementTypeRecord
	 */
	public RequirementTypeRecord() {
		// Every slot starts unset, and the record is bound to REQUIREMENT_TYPE for index lookups.
		super(RequirementType.REQUIREMENT_TYPE);
	}

	/**
	 * Create a detached, initialised RequirementTypeRecord
	 */
	public RequirementTypeRecord(Integer id, Integer workspaceId, String name, String colour, Boolean archived, Integer mergedIntoId, String createdBy, OffsetDateTime createdAt, Boolean locked, String updatedBy, OffsetDateTime lastUpdated) {
		// mergedIntoId, the sixth argument, goes to slot 5. Because id, workspaceId and
		// mergedIntoId are all Integer, swapping any two of them in a call compiles but stores the
		// wrong values.
		super(RequirementType.REQUIREMENT_TYPE);

		set(0, id);
		set(1, workspaceId);
		set(2, name);
		set(3, colour);
		set(4, archived);
		set(5, mergedIntoId);
		set(6, createdBy);
		set(7, createdAt);
		set(8, locked);
		set(9, updatedBy);
		set(10, lastUpdated);
		// Placed after the last set, so the changed flags are settled against the complete initial
		// values.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised RequirementTypeRecord
	 */
	public RequirementTypeRecord(com.calvitra.documentstore.db.tables.pojos.RequirementType value) {
		// The pojo needs its full package name because its simple name clashes with the imported
		// table class RequirementType.
		super(RequirementType.REQUIREMENT_TYPE);

		// A null pojo leaves all eleven slots unset and skips the reset.
		if (value != null) {
			set(0, value.getId());
			set(1, value.getWorkspaceId());
			set(2, value.getName());
			set(3, value.getColour());
			set(4, value.getArchived());
			set(5, value.getMergedIntoId());
			set(6, value.getCreatedBy());
			set(7, value.getCreatedAt());
			set(8, value.getLocked());
			set(9, value.getUpdatedBy());
			set(10, value.getLastUpdated());
			resetChangedOnNotNull();
		}
	}
}
