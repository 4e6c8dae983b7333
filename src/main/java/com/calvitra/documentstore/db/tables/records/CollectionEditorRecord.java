/*
 * Represents one collection_editor row as a mutable jOOQ record. Each accessor reads or writes a
 * value at a fixed column position, and the inherited set marks that column as changed for later
 * stores. The row carries collection_id, workspace_user_id and added_by as plain Integer ids, plus
 * an added_at OffsetDateTime. key returns the one-column primary key. The constructors create
 * detached records from nothing, from values, or from a POJO.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.CollectionEditor;

import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class CollectionEditorRecord extends UpdatableRecordImpl<CollectionEditorRecord> {

  private static final long serialVersionUID = 1L;

  /**
   * Setter for {@code public.collection_editor.id}.
   */
  public void setId(Integer value) {
    set(0, value);
  }

  /**
   * Getter for {@code public.collection_editor.id}.
   */
  public Integer getId() {
    return (Integer) get(0);
  }

  /**
   * Setter for {@code public.collection_editor.collection_id}.
   */
  public void setCollectionId(Integer value) {
    set(1, value);
  }

  /**
   * Getter for {@code public.collection_editor.collection_id}.
   */
  public Integer getCollectionId() {
    // The ids are plain Integers, and nothing in this record checks that they refer to existing
    // rows.
    return (Integer) get(1);
  }

  /**
   * Setter for {@code public.collection_editor.workspace_user_id}.
   */
  public void setWorkspaceUserId(Integer value) {
    set(2, value);
  }

  /**
   * Getter for {@code public.collection_editor.workspace_user_id}.
   */
  public Integer getWorkspaceUserId() {
    return (Integer) get(2);
  }

  /**
   * Setter for {@code public.collection_editor.added_by}.
   */
  public void setAddedBy(Integer value) {
    set(3, value);
  }

  /**
   * Getter for {@code public.collection_editor.added_by}.
   */
  public Integer getAddedBy() {
    return (Integer) get(3);
  }

  /**
   * Setter for {@code public.collection_editor.added_at}.
   */
  public void setAddedAt(OffsetDateTime value) {
    set(4, value);
  }

  /**
   * Getter for {@code public.collection_editor.added_at}.
   */
  public OffsetDateTime getAddedAt() {
    // added_at keeps its own offset as an OffsetDateTime, since the getter only casts the stored
    // value.
    return (OffsetDateTime) get(4);
  }

  // -------------------------------------------------------------------------
  // Primary key information
  // -------------------------------------------------------------------------

  @Override
  public Record1<Integer> key() {
    return (Record1) super.key();
  }

  // -------------------------------------------------------------------------
  // Constructors
  // -------------------------------------------------------------------------

  /**
   * Create a detached CollectionEditorRecord
   */
  public CollectionEditorRecord() {
    // The no-argument form starts with every column null and unchanged, so callers must set each
    // value they want written.
    super(CollectionEditor.COLLECTION_EDITOR);
  }

  /**
   * Create a detached, initialised CollectionEditorRecord
   */
  public CollectionEditorRecord(Integer id, Integer collectionId, Integer workspaceUserId, Integer addedBy, OffsetDateTime addedAt) {
    super(CollectionEditor.COLLECTION_EDITOR);

    setId(id);
    setCollectionId(collectionId);
    setWorkspaceUserId(workspaceUserId);
    setAddedBy(addedBy);
    setAddedAt(addedAt);
    // Only columns given non-null values stay flagged as changed, so a null id or added_at is
    // omitted from an insert.
    resetChangedOnNotNull();
  }

  /**
   * Create a detached, initialised CollectionEditorRecord
   */
  public CollectionEditorRecord(com.calvitra.documentstore.db.tables.pojos.CollectionEditor value) {
    super(CollectionEditor.COLLECTION_EDITOR);

    // A null POJO is accepted and leaves the record empty rather than failing.
    if (value != null) {
      setId(value.getId());
      setCollectionId(value.getCollectionId());
      setWorkspaceUserId(value.getWorkspaceUserId());
      setAddedBy(value.getAddedBy());
      setAddedAt(value.getAddedAt());
      resetChangedOnNotNull();
    }
  }
}
