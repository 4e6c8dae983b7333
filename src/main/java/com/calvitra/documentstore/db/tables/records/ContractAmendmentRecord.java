/*
 * Represents one contract_amendment row, a pair of Integer ids, as a mutable jOOQ record. Both
 * columns together form the primary key, so key returns a Record2 and a row is found only by the
 * full pair. The constructors build detached records that are empty, filled from the two ids, or
 * copied from the POJO.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ContractAmendment;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class ContractAmendmentRecord extends UpdatableRecordImpl<ContractAmendmentRecord> {

  private static final long serialVersionUID = 1L;

  /**
   * Setter for {@code public.contract_amendment.contract_id}.
   */
  public void setContractId(Integer value) {
    set(0, value);
  }

  /**
   * Getter for {@code public.contract_amendment.contract_id}.
   */
  public Integer getContractId() {
    return (Integer) get(0);
  }

  /**
   * Setter for {@code public.contract_amendment.amendment_report_id}.
   */
  public void setAmendmentReportId(Integer value) {
    set(1, value);
  }

  /**
   * Getter for {@code public.contract_amendment.amendment_report_id}.
   */
  public Integer getAmendmentReportId() {
    return (Integer) get(1);
  }

  // -------------------------------------------------------------------------
  // Primary key information
  // -------------------------------------------------------------------------

  @Override
  public Record2<Integer, Integer> key() {
    // With only two fields and a Record2 key, both contract_id and amendment_report_id are key
    // columns, so changing either on a fetched record makes it refer to a different row.
    return (Record2) super.key();
  }

  // -------------------------------------------------------------------------
  // Constructors
  // -------------------------------------------------------------------------

  /**
   * Create a detached ContractAmendmentRecord
   */
  public ContractAmendmentRecord() {
    super(ContractAmendment.CONTRACT_AMENDMENT);
  }

  /**
   * Create a detached, initialised ContractAmendmentRecord
   */
  public ContractAmendmentRecord(Integer contractId, Integer amendmentReportId) {
    super(ContractAmendment.CONTRACT_AMENDMENT);

    setContractId(contractId);
    setAmendmentReportId(amendmentReportId);
    // A null id is left unflagged and omitted from an insert, even though both columns belong to
    // the key.
    resetChangedOnNotNull();
  }

  /**
   * Create a detached, initialised ContractAmendmentRecord
   */
  public ContractAmendmentRecord(com.calvitra.documentstore.db.tables.pojos.ContractAmendment value) {
    super(ContractAmendment.CONTRACT_AMENDMENT);

    // A null POJO leaves both ids null and unchanged.
    if (value != null) {
      setContractId(value.getContractId());
      setAmendmentReportId(value.getAmendmentReportId());
      resetChangedOnNotNull();
    }
  }
}
