/*
 * Holds one contract_details_sam_gov row as a mutable jOOQ record of twelve columns, read and
 * written by fixed position from 0 to 11 through the inherited get and set. Besides contract_id
 * and workspace_id references, it carries awarded, start, end and creation timestamps, the
 * set_aside, customer, created_by and type strings, and an entity_source value of the EntitySource
 * enum. key returns the single-column Integer primary key. The constructors build detached records
 * that are empty, filled from one argument per column, or copied from the POJO.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.documentstore.db.tables.ContractDetailsSamGov;

import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class ContractDetailsSamGovRecord extends UpdatableRecordImpl<ContractDetailsSamGovRecord> {

  private static final long serialVersionUID = 1L;

  /**
   * Setter for {@code public.contract_details_sam_gov.id}.
   */
  public void setId(Integer value) {
    set(0, value);
  }

  /**
   * Getter for {@code public.contract_details_sam_gov.id}.
   */
  public Integer getId() {
    return (Integer) get(0);
  }

  /**
   * Setter for {@code public.contract_details_sam_gov.contract_id}.
   */
  public void setContractId(Integer value) {
    set(1, value);
  }

  /**
   * Getter for {@code public.contract_details_sam_gov.contract_id}.
   */
  public Integer getContractId() {
    return (Integer) get(1);
  }

  /**
   * Setter for {@code public.contract_details_sam_gov.workspace_id}.
   */
  public void setWorkspaceId(Integer value) {
    set(2, value);
  }

  /**
   * Getter for {@code public.contract_details_sam_gov.workspace_id}.
   */
  public Integer getWorkspaceId() {
    return (Integer) get(2);
  }

  /**
   * Setter for {@code public.contract_details_sam_gov.awarded_date}.
   */
  public void setAwardedDate(OffsetDateTime value) {
    set(3, value);
  }

  /**
   * Getter for {@code public.contract_details_sam_gov.awarded_date}.
   */
  public OffsetDateTime getAwardedDate() {
    // The date columns are OffsetDateTime values that each keep their own offset; this record
    // never compares them, so it does not check that start_date comes before end_date.
    return (OffsetDateTime) get(3);
  }

  /**
   * Setter for {@code public.contract_details_sam_gov.start_date}.
   */
  public void setStartDate(OffsetDateTime value) {
    set(4, value);
  }

  /**
   * Getter for {@code public.contract_details_sam_gov.start_date}.
   */
  public OffsetDateTime getStartDate() {
    return (OffsetDateTime) get(4);
  }

  /**
   * Setter for {@code public.contract_details_sam_gov.end_date}.
   */
  public void setEndDate(OffsetDateTime value) {
    set(5, value);
  }

  /**
   * Getter for {@code public.contract_details_sam_gov.end_date}.
   */
  public OffsetDateTime getEndDate() {
    return (OffsetDateTime) get(5);
  }

  /**
   * Setter for {@code public.contract_details_sam_gov.set_aside}.
   */
  public void setSetAside(String value) {
    set(6, value);
  }

  /**
   * Getter for {@code public.contract_details_sam_gov.set_aside}.
   */
  public String getSetAside() {
    // set_aside and customer are plain Strings, and no length or value check happens here.
    return (String) get(6);
  }

  /**
   * Setter for {@code public.contract_details_sam_gov.customer}.
   */
  public void setCustomer(String value) {
    set(7, value);
  }

  /**
   * Getter for {@code public.contract_details_sam_gov.customer}.
   */
  public String getCustomer() {
    return (String) get(7);
  }

  /**
   * Setter for {@code public.contract_details_sam_gov.creation_date}.
   */
  public void setCreationDate(OffsetDateTime value) {
    set(8, value);
  }

  /**
   * Getter for {@code public.contract_details_sam_gov.creation_date}.
   */
  public OffsetDateTime getCreationDate() {
    return (OffsetDateTime) get(8);
  }

  /**
   * Setter for {@code public.contract_details_sam_gov.created_by}.
   */
  public void setCreatedBy(String value) {
    set(9, value);
  }

  /**
   * Getter for {@code public.contract_details_sam_gov.created_by}.
   */
  public String getCreatedBy() {
    return (String) get(9);
  }

  /**
   * Setter for {@code public.contract_details_sam_gov.type}.
   */
  public void setType(String value) {
    set(10, value);
  }

  /**
   * Getter for {@code public.contract_details_sam_gov.type}.
   */
  public String getType() {
    // type is a free String, unlike entity_source, which the compiler restricts to EntitySource
    // constants.
    return (String) get(10);
  }

  /**
   * Setter for {@code public.contract_details_sam_gov.entity_source}.
   */
  public void setEntitySource(EntitySource value) {
    set(11, value);
  }

  /**
   * Getter for {@code public.contract_details_sam_gov.entity_source}.
   */
  public EntitySource getEntitySource() {
    // Returns the value at position 11 as the EntitySource type the matching setter accepts, and a
    // null column comes back as null.
    return (EntitySource) get(11);
  }

  // -------------------------------------------------------------------------
  // Primary key information
  // -------------------------------------------------------------------------

  @Override
  public Record1<Integer> key() {
    // Narrows the inherited key to one Integer column with an unchecked cast.
    return (Record1) super.key();
  }

  // -------------------------------------------------------------------------
  // Constructors
  // -------------------------------------------------------------------------

  /**
   * Create a detached ContractDetailsSamGovRecord
   */
  public ContractDetailsSamGovRecord() {
    super(ContractDetailsSamGov.CONTRACT_DETAILS_SAM_GOV);
  }

  /**
   * Create a detached, initialised ContractDetailsSamGovRecord
   */
  public ContractDetailsSamGovRecord(Integer id, Integer contractId, Integer workspaceId, OffsetDateTime awardedDate, OffsetDateTime startDate, OffsetDateTime endDate, String setAside, String customer, OffsetDateTime creationDate, String createdBy, String type, EntitySource entitySource) {
    // The table reference defines the twelve fields that positions 0 to 11 index into, and the
    // record stays detached until it is attached to a configuration.
    super(ContractDetailsSamGov.CONTRACT_DETAILS_SAM_GOV);

    setId(id);
    setContractId(contractId);
    setWorkspaceId(workspaceId);
    setAwardedDate(awardedDate);
    setStartDate(startDate);
    setEndDate(endDate);
    setSetAside(setAside);
    setCustomer(customer);
    setCreationDate(creationDate);
    setCreatedBy(createdBy);
    setType(type);
    setEntitySource(entitySource);
    // Resets the changed flags on all null arguments; with creation_date null, for example, an
    // insert omits that column.
    resetChangedOnNotNull();
  }

  /**
   * Create a detached, initialised ContractDetailsSamGovRecord
   */
  public ContractDetailsSamGovRecord(com.calvitra.documentstore.db.tables.pojos.ContractDetailsSamGov value) {
    super(ContractDetailsSamGov.CONTRACT_DETAILS_SAM_GOV);

    // A null POJO produces the same empty, unflagged record as the no-argument constructor.
    if (value != null) {
      setId(value.getId());
      setContractId(value.getContractId());
      setWorkspaceId(value.getWorkspaceId());
      setAwardedDate(value.getAwardedDate());
      setStartDate(value.getStartDate());
      setEndDate(value.getEndDate());
      setSetAside(value.getSetAside());
      setCustomer(value.getCustomer());
      setCreationDate(value.getCreationDate());
      setCreatedBy(value.getCreatedBy());
      setType(value.getType());
      setEntitySource(value.getEntitySource());
      // Runs after all twelve copies, so the flags show which POJO getters returned non-null
      // values.
      resetChangedOnNotNull();
    }
  }
}
