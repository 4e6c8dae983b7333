/*
 * Maps one row of the collection table onto a mutable jOOQ record with thirteen columns, each read
 * and written by fixed position from 0 to 12. Every setter passes through the inherited set, which
 * records the column as changed, so a store issues an insert or an update that touches only those
 * columns. key returns the one-column Integer primary key, which locates the row for updates and
 * deletes. Three constructors build detached records: empty, from one argument per column, or by
 * copying a collection POJO field by field.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.Collection;

import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class CollectionRecord extends UpdatableRecordImpl<CollectionRecord> {

  private static final long serialVersionUID = 1L;

  /**
   * Setter for {@code public.collection.id}.
   */
  public void setId(Integer value) {
    set(0, value);
  }

  /**
   * Getter for {@code public.collection.id}.
   */
  public Integer getId() {
    // Column positions run from 0 to 12 in the same order as the constructor parameters and the
    // fields of COLLECTION, so adding or reordering a column shifts every index after it.
    return (Integer) get(0);
  }

  /**
   * Setter for {@code public.collection.title}.
   */
  public void setTitle(String value) {
    set(1, value);
  }

  /**
   * Getter for {@code public.collection.title}.
   */
  public String getTitle() {
    return (String) get(1);
  }

  /**
   * Setter for {@code public.collection.description}.
   */
  public void setDescription(String value) {
    set(2, value);
  }

  /**
   * Getter for {@code public.collection.description}.
   */
  public String getDescription() {
    return (String) get(2);
  }

  /**
   * Setter for {@code public.collection.status}.
   */
  public void setStatus(String value) {
    set(3, value);
  }

  /**
   * Getter for {@code public.collection.status}.
   */
  public String getStatus() {
    return (String) get(3);
  }

  /**
   * Setter for {@code public.collection.created}.
   */
  public void setCreated(OffsetDateTime value) {
    set(4, value);
  }

  /**
   * Getter for {@code public.collection.created}.
   */
  public OffsetDateTime getCreated() {
    return (OffsetDateTime) get(4);
  }

  /**
   * Setter for {@code public.collection.last_updated}.
   */
  public void setLastUpdated(OffsetDateTime value) {
    set(5, value);
  }

  /**
   * Getter for {@code public.collection.last_updated}.
   */
  public OffsetDateTime getLastUpdated() {
    return (OffsetDateTime) get(5);
  }

  /**
   * Setter for {@code public.collection.workspace_user_id}.
   */
  public void setWorkspaceUserId(Integer value) {
    set(6, value);
  }

  /**
   * Getter for {@code public.collection.workspace_user_id}.
   */
  public Integer getWorkspaceUserId() {
    return (Integer) get(6);
  }

  /**
   * Setter for {@code public.collection.visibility}.
   */
  public void setVisibility(String value) {
    set(7, value);
  }

  /**
   * Getter for {@code public.collection.visibility}.
   */
  public String getVisibility() {
    // visibility and status are free Strings, and this record enforces no allowed set of values.
    return (String) get(7);
  }

  /**
   * Setter for {@code public.collection.last_updated_by}.
   */
  public void setLastUpdatedBy(Integer value) {
    set(8, value);
  }

  /**
   * Getter for {@code public.collection.last_updated_by}.
   */
  public Integer getLastUpdatedBy() {
    return (Integer) get(8);
  }

  /**
   * Setter for {@code public.collection.created_by_workspace_user_id}.
   */
  public void setCreatedByWorkspaceUserId(Integer value) {
    set(9, value);
  }

  /**
   * Getter for {@code public.collection.created_by_workspace_user_id}.
   */
  public Integer getCreatedByWorkspaceUserId() {
    // created_by_workspace_user_id and created_by_name are independent columns, so setting one
    // does not update the other.
    return (Integer) get(9);
  }

  /**
   * Setter for {@code public.collection.created_by_name}.
   */
  public void setCreatedByName(String value) {
    set(10, value);
  }

  /**
   * Getter for {@code public.collection.created_by_name}.
   */
  public String getCreatedByName() {
    return (String) get(10);
  }

  /**
   * Setter for {@code public.collection.locked}.
   */
  public void setLocked(Boolean value) {
    set(11, value);
  }

  /**
   * Getter for {@code public.collection.locked}.
   */
  public Boolean getLocked() {
    // locked is a boxed Boolean, so it comes back null when the column is null, and unboxing it
    // directly would then throw.
    return (Boolean) get(11);
  }

  /**
   * Setter for {@code public.collection.locked_by}.
   */
  public void setLockedBy(String value) {
    set(12, value);
  }

  /**
   * Getter for {@code public.collection.locked_by}.
   */
  public String getLockedBy() {
    return (String) get(12);
  }

  // -------------------------------------------------------------------------
  // Primary key information
  // -------------------------------------------------------------------------

  @Override
  public Record1<Integer> key() {
    // Narrows the inherited key to a Record1 of Integer with an unchecked cast, and the result
    // carries only the primary key column.
    return (Record1) super.key();
  }

  // -------------------------------------------------------------------------
  // Constructors
  // -------------------------------------------------------------------------

  /**
   * Create a detached CollectionRecord
   */
  public CollectionRecord() {
    super(Collection.COLLECTION);
  }

  /**
   * Create a detached, initialised CollectionRecord
   */
  public CollectionRecord(Integer id, String title, String description, String status, OffsetDateTime created, OffsetDateTime lastUpdated, Integer workspaceUserId, String visibility, Integer lastUpdatedBy, Integer createdByWorkspaceUserId, String createdByName, Boolean locked, String lockedBy) {
    // The table reference fixes the field list that positions 0 to 12 index into.
    super(Collection.COLLECTION);

    setId(id);
    setTitle(title);
    setDescription(description);
    setStatus(status);
    setCreated(created);
    setLastUpdated(lastUpdated);
    setWorkspaceUserId(workspaceUserId);
    setVisibility(visibility);
    setLastUpdatedBy(lastUpdatedBy);
    setCreatedByWorkspaceUserId(createdByWorkspaceUserId);
    setCreatedByName(createdByName);
    setLocked(locked);
    setLockedBy(lockedBy);
    // Resets the changed flag on every column passed as null, so an insert built from this
    // constructor omits those columns; passing null only for id and created, for example, sends
    // the other eleven columns.
    resetChangedOnNotNull();
  }

  /**
   * Create a detached, initialised CollectionRecord
   */
  public CollectionRecord(com.calvitra.documentstore.db.tables.pojos.Collection value) {
    super(Collection.COLLECTION);

    // Skipping a null POJO leaves all thirteen columns null and unchanged.
    if (value != null) {
      setId(value.getId());
      setTitle(value.getTitle());
      setDescription(value.getDescription());
      setStatus(value.getStatus());
      setCreated(value.getCreated());
      setLastUpdated(value.getLastUpdated());
      setWorkspaceUserId(value.getWorkspaceUserId());
      setVisibility(value.getVisibility());
      setLastUpdatedBy(value.getLastUpdatedBy());
      setCreatedByWorkspaceUserId(value.getCreatedByWorkspaceUserId());
      setCreatedByName(value.getCreatedByName());
      setLocked(value.getLocked());
      setLockedBy(value.getLockedBy());
      // Runs only after all thirteen copies, so the changed flags show exactly which POJO getters
      // returned non-null values.
      resetChangedOnNotNull();
    }
  }
}
