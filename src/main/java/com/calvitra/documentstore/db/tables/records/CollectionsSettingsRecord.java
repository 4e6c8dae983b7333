/*
 * Holds one collections_settings row as a mutable jOOQ record. Its typed accessors read and write
 * by column position, and the inherited set flags each written column as changed. The primary key
 * is a single Short column, so key returns a Record1 of Short rather than an Integer or Long key.
 * The constructors create detached records that are empty, filled from per-column values, or
 * copied from the POJO of the same name.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.CollectionsSettings;

import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class CollectionsSettingsRecord extends UpdatableRecordImpl<CollectionsSettingsRecord> {

  private static final long serialVersionUID = 1L;

  /**
   * Setter for {@code public.collections_settings.id}.
   */
  public void setId(Short value) {
    set(0, value);
  }

  /**
   * Getter for {@code public.collections_settings.id}.
   */
  public Short getId() {
    // id is a Short, which limits its range to -32768 through 32767.
    return (Short) get(0);
  }

  /**
   * Setter for {@code public.collections_settings.enabled}.
   */
  public void setEnabled(Boolean value) {
    set(1, value);
  }

  /**
   * Getter for {@code public.collections_settings.enabled}.
   */
  public Boolean getEnabled() {
    return (Boolean) get(1);
  }

  /**
   * Setter for {@code public.collections_settings.endpoint}.
   */
  public void setEndpoint(String value) {
    set(2, value);
  }

  /**
   * Getter for {@code public.collections_settings.endpoint}.
   */
  public String getEndpoint() {
    // endpoint is kept as a plain String, and no URL parsing or validation happens in this record.
    return (String) get(2);
  }

  /**
   * Setter for {@code public.collections_settings.retrieval_snippet_count}.
   */
  public void setRetrievalSnippetCount(Integer value) {
    set(3, value);
  }

  /**
   * Getter for {@code public.collections_settings.retrieval_snippet_count}.
   */
  public Integer getRetrievalSnippetCount() {
    // retrieval_snippet_count is a boxed Integer that may be null, so callers need to check it
    // before unboxing.
    return (Integer) get(3);
  }

  /**
   * Setter for {@code public.collections_settings.sharing_enabled}.
   */
  public void setSharingEnabled(Boolean value) {
    set(4, value);
  }

  /**
   * Getter for {@code public.collections_settings.sharing_enabled}.
   */
  public Boolean getSharingEnabled() {
    return (Boolean) get(4);
  }

  /**
   * Setter for {@code public.collections_settings.created_at}.
   */
  public void setCreatedAt(OffsetDateTime value) {
    set(5, value);
  }

  /**
   * Getter for {@code public.collections_settings.created_at}.
   */
  public OffsetDateTime getCreatedAt() {
    return (OffsetDateTime) get(5);
  }

  /**
   * Setter for {@code public.collections_settings.updated_at}.
   */
  public void setUpdatedAt(OffsetDateTime value) {
    set(6, value);
  }

  /**
   * Getter for {@code public.collections_settings.updated_at}.
   */
  public OffsetDateTime getUpdatedAt() {
    // updated_at is written only when a caller sets it, and nothing in this record refreshes it
    // when other columns change.
    return (OffsetDateTime) get(6);
  }

  /**
   * Setter for {@code public.collections_settings.updated_by}.
   */
  public void setUpdatedBy(String value) {
    set(7, value);
  }

  /**
   * Getter for {@code public.collections_settings.updated_by}.
   */
  public String getUpdatedBy() {
    return (String) get(7);
  }

  // -------------------------------------------------------------------------
  // Primary key information
  // -------------------------------------------------------------------------

  @Override
  public Record1<Short> key() {
    // The unchecked cast holds because the table's primary key is the id column, the only Short
    // column here.
    return (Record1) super.key();
  }

  // -------------------------------------------------------------------------
  // Constructors
  // -------------------------------------------------------------------------

  /**
   * Create a detached CollectionsSettingsRecord
   */
  public CollectionsSettingsRecord() {
    super(CollectionsSettings.COLLECTIONS_SETTINGS);
  }

  /**
   * Create a detached, initialised CollectionsSettingsRecord
   */
  public CollectionsSettingsRecord(Short id, Boolean enabled, String endpoint, Integer retrievalSnippetCount, Boolean sharingEnabled, OffsetDateTime createdAt, OffsetDateTime updatedAt, String updatedBy) {
    super(CollectionsSettings.COLLECTIONS_SETTINGS);

    setId(id);
    setEnabled(enabled);
    setEndpoint(endpoint);
    setRetrievalSnippetCount(retrievalSnippetCount);
    setSharingEnabled(sharingEnabled);
    setCreatedAt(createdAt);
    setUpdatedAt(updatedAt);
    setUpdatedBy(updatedBy);
    // Only the non-null arguments stay marked as changed; passing null for created_at, for
    // example, leaves that column out of an insert.
    resetChangedOnNotNull();
  }

  /**
   * Create a detached, initialised CollectionsSettingsRecord
   */
  public CollectionsSettingsRecord(com.calvitra.documentstore.db.tables.pojos.CollectionsSettings value) {
    super(CollectionsSettings.COLLECTIONS_SETTINGS);

    // A null POJO yields an empty record with no changed flags, the same as the no-argument
    // constructor.
    if (value != null) {
      setId(value.getId());
      setEnabled(value.getEnabled());
      setEndpoint(value.getEndpoint());
      setRetrievalSnippetCount(value.getRetrievalSnippetCount());
      setSharingEnabled(value.getSharingEnabled());
      setCreatedAt(value.getCreatedAt());
      setUpdatedAt(value.getUpdatedAt());
      setUpdatedBy(value.getUpdatedBy());
      resetChangedOnNotNull();
    }
  }
}
