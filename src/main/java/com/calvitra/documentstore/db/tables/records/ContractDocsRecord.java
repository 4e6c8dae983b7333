/*
 * Stores one contract_docs row, a pair of contract_id and nextgen_document_id, as a mutable jOOQ
 * record. The two columns together are the primary key, so key returns a Record2 and a row is
 * identified only by both ids. The constructors create detached records that are empty, filled
 * from the two ids, or copied from the POJO.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ContractDocs;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class ContractDocsRecord extends UpdatableRecordImpl<ContractDocsRecord> {

  private static final long serialVersionUID = 1L;

  /**
   * Setter for {@code public.contract_docs.contract_id}.
   */
  public void setContractId(Integer value) {
    set(0, value);
  }

  /**
   * Getter for {@code public.contract_docs.contract_id}.
   */
  public Integer getContractId() {
    return (Integer) get(0);
  }

  /**
   * Setter for {@code public.contract_docs.nextgen_document_id}.
   */
  public void setNextgenDocumentId(Integer value) {
    set(1, value);
  }

  /**
   * Getter for {@code public.contract_docs.nextgen_document_id}.
   */
  public Integer getNextgenDocumentId() {
    // Position 1 follows contract_id at position 0, and the two-argument constructor takes them in
    // that order, so swapping the arguments silently swaps the ids.
    return (Integer) get(1);
  }

  // -------------------------------------------------------------------------
  // Primary key information
  // -------------------------------------------------------------------------

  @Override
  public Record2<Integer, Integer> key() {
    // Both Integer columns make up the Record2 key, so a fetched record that changes either id no
    // longer refers to the same row.
    return (Record2) super.key();
  }

  // -------------------------------------------------------------------------
  // Constructors
  // -------------------------------------------------------------------------

  /**
   * Create a detached ContractDocsRecord
   */
  public ContractDocsRecord() {
    super(ContractDocs.CONTRACT_DOCS);
  }

  /**
   * Create a detached, initialised ContractDocsRecord
   */
  public ContractDocsRecord(Integer contractId, Integer nextgenDocumentId) {
    super(ContractDocs.CONTRACT_DOCS);

    setContractId(contractId);
    setNextgenDocumentId(nextgenDocumentId);
    // A null argument is left unflagged and omitted from an insert.
    resetChangedOnNotNull();
  }

  /**
   * Create a detached, initialised ContractDocsRecord
   */
  public ContractDocsRecord(com.calvitra.documentstore.db.tables.pojos.ContractDocs value) {
    super(ContractDocs.CONTRACT_DOCS);

    // Passing null skips all copying and leaves an empty record.
    if (value != null) {
      setContractId(value.getContractId());
      setNextgenDocumentId(value.getNextgenDocumentId());
      resetChangedOnNotNull();
    }
  }
}
