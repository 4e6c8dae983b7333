/*
 * Holds one row of readability_configuration as a mutable jOOQ record that can be written back to
 * the database. Each accessor reads or writes a slot by its position, 0 through 12, in the row
 * type of the READABILITY_CONFIGURATION table, so every index must match that table's field order.
 * A record starts detached. The two filling constructors copy values in slot order and then call
 * resetChangedOnNotNull, so the changed flags reflect the initial values before any later set.
 * key() exposes the single-column Integer primary key that jOOQ uses to pick the row for updates
 * and deletes.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ReadabilityConfiguration;

import java.time.LocalDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The readability configuration record
 * 
 *
 */
public class ReadabilityConfigurationRecord extends UpdatableRecordImpl<com.calvitra.documentstore.db.tables.records.ReadabilityConfigurationRecord> {

	/**
	 * Fixes the version of the serialised form; changing it makes instances serialised earlier
	 * fail to deserialise.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Setter for <code>public.readability_configuration.workspace_id</code>.
	 * The workspace this readability configuration is in
	 */
	public void setWorkspaceId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>public.readability_configuration.workspace_id</code>.
	 * The workspace this readability configuration is in
	 */
	public Integer getWorkspaceId() {
		// get(0) returns Object, so this cast depends on slot 0 holding an Integer. The result is
		// null when the column is SQL NULL or was never set, and a caller that unboxes it to int
		// must allow for that.
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>public.readability_configuration.whitelist</code>.
	 * list of whitelisted words.
	 */
	public void setWhitelist(String[] value) {
		set(1, value);
	}

	/**
	 * Getter for <code>public.readability_configuration.whitelist</code>.
	 * list of whitelisted words.
	 */
	public String[] getWhitelist() {
		// Returns whatever array slot 1 holds, or null. The cast throws ClassCastException if that
		// slot ever holds something other than a String[].
		return (String[]) get(1);
	}

	/**
	 * Setter for <code>public.readability_configuration.hash</code>. Hash of the readability configuration.
	 * 
	 */
	public void setHash(String value) {
		set(2, value);
	}

	/**
	 * Getter for <code>public.readability_configuration.hash</code>. Hash of the readability configuration.
	 * 
	 */
	public String getHash() {
		// Nothing in this class computes this value or checks it against the other slots; it comes
		// back exactly as last set or loaded.
		return (String) get(2);
	}

	/**
	 * Setter for <code>public.readability_configuration.updated_by</code>. The author of the last update
	 * 
	 */
	public void setUpdatedBy(String value) {
		set(3, value);
	}

	/**
	 * Getter for <code>public.readability_configuration.updated_by</code>. The author of the last update
	 * 
	 */
	public String getUpdatedBy() {
		return (String) get(3);
	}

	/**
	 * Setter for <code>public.readability_configuration.last_updated</code>. When the configuration was last updated
	 * 
	 */
	public void setLastUpdated(LocalDateTime value) {
		set(4, value);
	}

	/**
	 * Getter for <code>public.readability_configuration.last_updated</code>. When the configuration was last updated
	 * 
	 */
	public LocalDateTime getLastUpdated() {
		// LocalDateTime carries no offset or zone, unlike the OffsetDateTime timestamps in the
		// other records here, so the value keeps only the wall-clock meaning it was stored with.
		return (LocalDateTime) get(4);
	}

	/**
	 * Setter for <code>public.readability_configuration.locked</code>. If this configuration is locked for edits
	 * 
	 */
	public void setLocked(Boolean value) {
		set(5, value);
	}

	/**
	 * Getter for <code>public.readability_configuration.locked</code>. If this configuration is locked for edits
	 * 
	 */
	public Boolean getLocked() {
		// The type is Boolean, not boolean, so null is possible. Unboxing it in a condition such
		// as if (rec.getLocked()) throws NullPointerException.
		return (Boolean) get(5);
	}

	/**
	 * Setter for <code>public.readability_configuration.id</code>.
	 */
	public void setId(Integer value) {
		set(6, value);
	}

	/**
	 * Getter for <code>public.readability_configuration.id</code>.
	 */
	public Integer getId() {
		// The id sits in slot 6, not slot 0, so positional code must not assume the identifier
		// comes first in this row.
		return (Integer) get(6);
	}

	/**
	 * Setter for <code>public.readability_configuration.name</code>. The name of the configuration
	 * 
	 */
	public void setName(String value) {
		set(7, value);
	}

	/**
	 * Getter for <code>public.readability_configuration.name</code>. The name of the configuration
	 * 
	 */
	public String getName() {
		return (String) get(7);
	}

	/**
	 * Setter for <code>public.readability_configuration.description</code>. The description about this configuration
	 * 
	 */
	public void setDescription(String value) {
		set(8, value);
	}

	/**
	 * Getter for <code>public.readability_configuration.description</code>. The description about this configuration
	 * 
	 */
	public String getDescription() {
		return (String) get(8);
	}

	/**
	 * Setter for <code>public.readability_configuration.created_by</code>. Who created the configuration
	 * 
	 */
	public void setCreatedBy(String value) {
		set(9, value);
	}

	/**
	 * Getter for <code>public.readability_configuration.created_by</code>. Who created the configuration
	 * 
	 */
	public String getCreatedBy() {
		return (String) get(9);
	}

	/**
	 * Setter for <code>public.readability_configuration.created_on</code>. When the configuration was created
	 * 
	 */
	public void setCreatedOn(LocalDateTime value) {
		set(10, value);
	}

	/**
	 * Getter for <code>public.readability_configuration.created_on</code>. When the configuration was created
	 * 
	 */
	public LocalDateTime getCreatedOn() {
		return (LocalDateTime) get(10);
	}

	/**
	 * Setter for <code>public.readability_configuration.locked_by</code>.
	 */
	public void setLockedBy(String value) {
		set(11, value);
	}

	/**
	 * Getter for <code>public.readability_configuration.locked_by</code>.
	 */
	public String getLockedBy() {
		return (String) get(11);
	}

	/**
	 * Setter for <code>public.readability_configuration.is_default</code>. Is the default configuration?
	 * 
	 */
	public void setIsDefault(Boolean value) {
		set(12, value);
	}

	/**
	 * Getter for <code>public.readability_configuration.is_default</code>. Is the default configuration?
	 * 
	 */
	public Boolean getIsDefault() {
		return (Boolean) get(12);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record1<Integer> key() {
		// super.key() returns the primary key values as a general record. The raw cast narrows it
		// to Record1 because the key is one Integer column, and it would throw ClassCastException
		// if the key gained more columns.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached ReadabilityConfigurationRecord
	 */
	public ReadabilityConfigurationRecord() {
		// Binds the new record to READABILITY_CONFIGURATION, so get and set by index resolve
		// against that table's fields. Every slot starts unset.
		super(ReadabilityConfiguration.READABILITY_CONFIGURATION);
	}

	/**
	 * Create a detached, initialised ReadabilityConfigurationRecord
	 */
	public ReadabilityConfigurationRecord(Integer workspaceId, String[] whitelist, String hash, String updatedBy, LocalDateTime lastUpdated, Boolean locked, Integer id, String name, String description, String createdBy, LocalDateTime createdOn, String lockedBy, Boolean isDefault) {
		// Arguments go to slots in declaration order: the first, workspaceId, lands in slot 0 and
		// the seventh, id, in slot 6. Swapping two arguments of the same type, such as workspaceId
		// and id, still compiles but stores the wrong values.
		super(ReadabilityConfiguration.READABILITY_CONFIGURATION);

		set(0, workspaceId);
		set(1, whitelist);
		set(2, hash);
		set(3, updatedBy);
		set(4, lastUpdated);
		set(5, locked);
		set(6, id);
		set(7, name);
		set(8, description);
		set(9, createdBy);
		set(10, createdOn);
		set(11, lockedBy);
		set(12, isDefault);
		// Runs only after every slot is filled, so it sees the final initial values. The changed
		// flags it leaves decide which columns a later insert or update sends.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised ReadabilityConfigurationRecord
	 */
	public ReadabilityConfigurationRecord(com.calvitra.documentstore.db.tables.pojos.ReadabilityConfiguration value) {
		// The pojo type needs its full package name because its simple name clashes with the
		// imported table class ReadabilityConfiguration.
		super(ReadabilityConfiguration.READABILITY_CONFIGURATION);

		// A null pojo gives an empty detached record instead of an exception, and the changed-flag
		// reset is skipped because nothing was set.
		if (value != null) {
			set(0, value.getWorkspaceId());
			set(1, value.getWhitelist());
			set(2, value.getHash());
			set(3, value.getUpdatedBy());
			set(4, value.getLastUpdated());
			set(5, value.getLocked());
			set(6, value.getId());
			set(7, value.getName());
			set(8, value.getDescription());
			set(9, value.getCreatedBy());
			set(10, value.getCreatedOn());
			set(11, value.getLockedBy());
			set(12, value.getIsDefault());
			resetChangedOnNotNull();
		}
	}
}
