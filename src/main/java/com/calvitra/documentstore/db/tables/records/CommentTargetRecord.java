/*
 * Carries one comment_target row as a mutable jOOQ record of thirteen columns. Each accessor reads
 * or writes at a fixed position from 0 to 12, and the inherited set flags written columns as
 * changed. Besides the workspace, surface, anchor and owner columns, the row holds several
 * nullable Integer ids: shredding report, amendment report, acronym report, proposal outline item
 * and matrix shred. key returns the Long primary key. The constructors build detached records that
 * are empty, filled from per-column arguments, or copied from a POJO.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.CommentTarget;

import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class CommentTargetRecord extends UpdatableRecordImpl<CommentTargetRecord> {

  private static final long serialVersionUID = 1L;

  /**
   * Setter for {@code public.comment_target.id}.
   */
  public void setId(Long value) {
    set(0, value);
  }

  /**
   * Getter for {@code public.comment_target.id}.
   */
  public Long getId() {
    // id is the only Long column, unlike the Integer ids used for the report and item references.
    return (Long) get(0);
  }

  /**
   * Setter for {@code public.comment_target.workspace_id}.
   */
  public void setWorkspaceId(Integer value) {
    set(1, value);
  }

  /**
   * Getter for {@code public.comment_target.workspace_id}.
   */
  public Integer getWorkspaceId() {
    return (Integer) get(1);
  }

  /**
   * Setter for {@code public.comment_target.surface}.
   */
  public void setSurface(String value) {
    set(2, value);
  }

  /**
   * Getter for {@code public.comment_target.surface}.
   */
  public String getSurface() {
    return (String) get(2);
  }

  /**
   * Setter for {@code public.comment_target.anchor}.
   */
  public void setAnchor(String value) {
    set(3, value);
  }

  /**
   * Getter for {@code public.comment_target.anchor}.
   */
  public String getAnchor() {
    return (String) get(3);
  }

  /**
   * Setter for {@code public.comment_target.shredding_report_id}.
   */
  public void setShreddingReportId(Integer value) {
    set(4, value);
  }

  /**
   * Getter for {@code public.comment_target.shredding_report_id}.
   */
  public Integer getShreddingReportId() {
    // The report and item id columns are independent nullable Integers, and this record does not
    // require exactly one of them to be set.
    return (Integer) get(4);
  }

  /**
   * Setter for {@code public.comment_target.amendment_report_id}.
   */
  public void setAmendmentReportId(Integer value) {
    set(5, value);
  }

  /**
   * Getter for {@code public.comment_target.amendment_report_id}.
   */
  public Integer getAmendmentReportId() {
    return (Integer) get(5);
  }

  /**
   * Setter for {@code public.comment_target.acronym_report_id}.
   */
  public void setAcronymReportId(Integer value) {
    set(6, value);
  }

  /**
   * Getter for {@code public.comment_target.acronym_report_id}.
   */
  public Integer getAcronymReportId() {
    return (Integer) get(6);
  }

  /**
   * Setter for {@code public.comment_target.proposal_outline_item_id}.
   */
  public void setProposalOutlineItemId(Integer value) {
    set(7, value);
  }

  /**
   * Getter for {@code public.comment_target.proposal_outline_item_id}.
   */
  public Integer getProposalOutlineItemId() {
    return (Integer) get(7);
  }

  /**
   * Setter for {@code public.comment_target.owner_type}.
   */
  public void setOwnerType(String value) {
    set(8, value);
  }

  /**
   * Getter for {@code public.comment_target.owner_type}.
   */
  public String getOwnerType() {
    // owner_type and owner_id are stored separately as a String and an Integer, and the record
    // does not tie one to the other.
    return (String) get(8);
  }

  /**
   * Setter for {@code public.comment_target.owner_id}.
   */
  public void setOwnerId(Integer value) {
    set(9, value);
  }

  /**
   * Getter for {@code public.comment_target.owner_id}.
   */
  public Integer getOwnerId() {
    return (Integer) get(9);
  }

  /**
   * Setter for {@code public.comment_target.created_at}.
   */
  public void setCreatedAt(OffsetDateTime value) {
    set(10, value);
  }

  /**
   * Getter for {@code public.comment_target.created_at}.
   */
  public OffsetDateTime getCreatedAt() {
    return (OffsetDateTime) get(10);
  }

  /**
   * Setter for {@code public.comment_target.created_by}.
   */
  public void setCreatedBy(String value) {
    set(11, value);
  }

  /**
   * Getter for {@code public.comment_target.created_by}.
   */
  public String getCreatedBy() {
    return (String) get(11);
  }

  /**
   * Setter for {@code public.comment_target.matrix_shred_id}.
   */
  public void setMatrixShredId(Integer value) {
    set(12, value);
  }

  /**
   * Getter for {@code public.comment_target.matrix_shred_id}.
   */
  public Integer getMatrixShredId() {
    // Position 12 is the last column, and the constructor takes its arguments in this same
    // positional order.
    return (Integer) get(12);
  }

  // -------------------------------------------------------------------------
  // Primary key information
  // -------------------------------------------------------------------------

  @Override
  public Record1<Long> key() {
    // The cast narrows the inherited key to a Record1 of Long, which holds the id column.
    return (Record1) super.key();
  }

  // -------------------------------------------------------------------------
  // Constructors
  // -------------------------------------------------------------------------

  /**
   * Create a detached CommentTargetRecord
   */
  public CommentTargetRecord() {
    super(CommentTarget.COMMENT_TARGET);
  }

  /**
   * Create a detached, initialised CommentTargetRecord
   */
  public CommentTargetRecord(Long id, Integer workspaceId, String surface, String anchor, Integer shreddingReportId, Integer amendmentReportId, Integer acronymReportId, Integer proposalOutlineItemId, String ownerType, Integer ownerId, OffsetDateTime createdAt, String createdBy, Integer matrixShredId) {
    // Binding to COMMENT_TARGET fixes the thirteen-field list that positions 0 to 12 index into.
    super(CommentTarget.COMMENT_TARGET);

    setId(id);
    setWorkspaceId(workspaceId);
    setSurface(surface);
    setAnchor(anchor);
    setShreddingReportId(shreddingReportId);
    setAmendmentReportId(amendmentReportId);
    setAcronymReportId(acronymReportId);
    setProposalOutlineItemId(proposalOutlineItemId);
    setOwnerType(ownerType);
    setOwnerId(ownerId);
    setCreatedAt(createdAt);
    setCreatedBy(createdBy);
    setMatrixShredId(matrixShredId);
    // Clears the changed flag for every null argument, so a target built with only workspace_id,
    // surface and one report id non-null inserts just those three columns.
    resetChangedOnNotNull();
  }

  /**
   * Create a detached, initialised CommentTargetRecord
   */
  public CommentTargetRecord(com.calvitra.documentstore.db.tables.pojos.CommentTarget value) {
    super(CommentTarget.COMMENT_TARGET);

    // A null POJO is tolerated and leaves all columns null and unchanged.
    if (value != null) {
      setId(value.getId());
      setWorkspaceId(value.getWorkspaceId());
      setSurface(value.getSurface());
      setAnchor(value.getAnchor());
      setShreddingReportId(value.getShreddingReportId());
      setAmendmentReportId(value.getAmendmentReportId());
      setAcronymReportId(value.getAcronymReportId());
      setProposalOutlineItemId(value.getProposalOutlineItemId());
      setOwnerType(value.getOwnerType());
      setOwnerId(value.getOwnerId());
      setCreatedAt(value.getCreatedAt());
      setCreatedBy(value.getCreatedBy());
      setMatrixShredId(value.getMatrixShredId());
      // Called after all copies, so only POJO fields with non-null values stay marked for an
      // insert or update.
      resetChangedOnNotNull();
    }
  }
}
