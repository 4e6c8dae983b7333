/*
 * Holds one row of public.watch_word_lists as a mutable jOOQ record with thirteen positional
 * slots. The row has an Integer id, which alone forms the primary key, and a separate UUID
 * watch_word_list_id. Categories are a JSONB value, and the flags, lock holder and created/updated
 * audit fields are kept as given. The record is filled by its setters, by the thirteen-argument
 * constructor, or by copying the matching pojo. Both filling constructors end with
 * resetChangedOnNotNull so the changed flags are consistent before any store.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.WatchWordLists;

import java.time.OffsetDateTime;
import java.util.UUID;

import org.jooq.JSONB;
import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The raw Record1 cast in key() and the Object casts in the getters would otherwise raise compiler
 * warnings.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class WatchWordListsRecord extends UpdatableRecordImpl<WatchWordListsRecord> {

	private static final long serialVersionUID = 1L;

	/**
	 * Setter for <code>public.watch_word_lists.id</code>.
	 */
	public void setId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>public.watch_word_lists.id</code>.
	 */
	public Integer getId() {
		// id at slot 0 is the only primary key column returned by key().
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>public.watch_word_lists.watch_word_list_id</code>.
	 */
	public void setWatchWordListId(UUID value) {
		set(1, value);
	}

	/**
	 * Getter for <code>public.watch_word_lists.watch_word_list_id</code>.
	 */
	public UUID getWatchWordListId() {
		// watch_word_list_id is a UUID held next to the Integer id. It is not part of key(), so
		// changing it does not change which row an update targets.
		return (UUID) get(1);
	}

	/**
	 * Setter for <code>public.watch_word_lists.workspace_id</code>.
	 */
	public void setWorkspaceId(Integer value) {
		set(2, value);
	}

	/**
	 * Getter for <code>public.watch_word_lists.workspace_id</code>.
	 */
	public Integer getWorkspaceId() {
		return (Integer) get(2);
	}

	/**
	 * Setter for <code>public.watch_word_lists.name</code>.
	 */
	public void setName(String value) {
		set(3, value);
	}

	/**
	 * Getter for <code>public.watch_word_lists.name</code>.
	 */
	public String getName() {
		return (String) get(3);
	}

	/**
	 * Setter for <code>public.watch_word_lists.description</code>.
	 */
	public void setDescription(String value) {
		set(4, value);
	}

	/**
	 * Getter for <code>public.watch_word_lists.description</code>.
	 */
	public String getDescription() {
		return (String) get(4);
	}

	/**
	 * Setter for <code>public.watch_word_lists.categories</code>.
	 */
	public void setCategories(JSONB value) {
		set(5, value);
	}

	/**
	 * Getter for <code>public.watch_word_lists.categories</code>.
	 */
	public JSONB getCategories() {
		// JSONB holds the JSON as text, and this record does not parse categories. Callers must
		// build and read the JSON themselves.
		return (JSONB) get(5);
	}

	/**
	 * Setter for <code>public.watch_word_lists.default_list</code>.
	 */
	public void setDefaultList(Boolean value) {
		set(6, value);
	}

	/**
	 * Getter for <code>public.watch_word_lists.default_list</code>.
	 */
	public Boolean getDefaultList() {
		// This is a boxed Boolean, so a null default_list comes back as null. Unboxing it straight
		// into a boolean throws a NullPointerException.
		return (Boolean) get(6);
	}

	/**
	 * Setter for <code>public.watch_word_lists.locked</code>.
	 */
	public void setLocked(Boolean value) {
		set(7, value);
	}

	/**
	 * Getter for <code>public.watch_word_lists.locked</code>.
	 */
	public Boolean getLocked() {
		// locked is also a boxed Boolean and may be null. Test it with Boolean.TRUE.equals rather
		// than unboxing it.
		return (Boolean) get(7);
	}

	/**
	 * Setter for <code>public.watch_word_lists.locked_by</code>.
	 */
	public void setLockedBy(String value) {
		set(8, value);
	}

	/**
	 * Getter for <code>public.watch_word_lists.locked_by</code>.
	 */
	public String getLockedBy() {
		return (String) get(8);
	}

	/**
	 * Setter for <code>public.watch_word_lists.created_by</code>.
	 */
	public void setCreatedBy(String value) {
		set(9, value);
	}

	/**
	 * Getter for <code>public.watch_word_lists.created_by</code>.
	 */
	public String getCreatedBy() {
		return (String) get(9);
	}

	/**
	 * Setter for <code>public.watch_word_lists.created_on</code>.
	 */
	public void setCreatedOn(OffsetDateTime value) {
		set(10, value);
	}

	/**
	 * Getter for <code>public.watch_word_lists.created_on</code>.
	 */
	public OffsetDateTime getCreatedOn() {
		return (OffsetDateTime) get(10);
	}

	/**
	 * Setter for <code>public.watch_word_lists.updated_by</code>.
	 */
	public void setUpdatedBy(String value) {
		set(11, value);
	}

	/**
	 * Getter for <code>public.watch_word_lists.updated_by</code>.
	 */
	public String getUpdatedBy() {
		return (String) get(11);
	}

	/**
	 * Setter for <code>public.watch_word_lists.updated_on</code>.
	 */
	public void setUpdatedOn(OffsetDateTime value) {
		set(12, value);
	}

	/**
	 * Getter for <code>public.watch_word_lists.updated_on</code>.
	 */
	public OffsetDateTime getUpdatedOn() {
		return (OffsetDateTime) get(12);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record1<Integer> key() {
		// The single Integer id is narrowed to Record1<Integer>. jOOQ uses it to locate the row on
		// update, delete and refresh.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached WatchWordListsRecord
	 */
	public WatchWordListsRecord() {
		// The record is detached and must be attached to a Configuration before it can be stored
		// or deleted.
		super(WatchWordLists.WATCH_WORD_LISTS);
	}

	/**
	 * Create a detached, initialised WatchWordListsRecord
	 */
	public WatchWordListsRecord(Integer id, UUID watchWordListId, Integer workspaceId, String name,
			String description, JSONB categories, Boolean defaultList, Boolean locked, String lockedBy,
			String createdBy, OffsetDateTime createdOn, String updatedBy, OffsetDateTime updatedOn) {
		super(WatchWordLists.WATCH_WORD_LISTS);

		setId(id);
		setWatchWordListId(watchWordListId);
		setWorkspaceId(workspaceId);
		setName(name);
		setDescription(description);
		setCategories(categories);
		setDefaultList(defaultList);
		setLocked(locked);
		setLockedBy(lockedBy);
		setCreatedBy(createdBy);
		setCreatedOn(createdOn);
		setUpdatedBy(updatedBy);
		setUpdatedOn(updatedOn);
		// All thirteen setters mark their fields as changed. This call clears the flag only on
		// null fields whose column is NOT NULL. For example, a null id in a NOT NULL id column is
		// then left out of an insert instead of being sent as null.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised WatchWordListsRecord
	 */
	public WatchWordListsRecord(com.calvitra.documentstore.db.tables.pojos.WatchWordLists value) {
		super(WatchWordLists.WATCH_WORD_LISTS);

		// A null pojo leaves an empty record. No setter runs and the reset is skipped, so nothing
		// is marked as changed.
		if (value != null) {
			setId(value.getId());
			setWatchWordListId(value.getWatchWordListId());
			setWorkspaceId(value.getWorkspaceId());
			setName(value.getName());
			setDescription(value.getDescription());
			setCategories(value.getCategories());
			setDefaultList(value.getDefaultList());
			setLocked(value.getLocked());
			setLockedBy(value.getLockedBy());
			setCreatedBy(value.getCreatedBy());
			setCreatedOn(value.getCreatedOn());
			setUpdatedBy(value.getUpdatedBy());
			setUpdatedOn(value.getUpdatedOn());
			resetChangedOnNotNull();
		}
	}
}
