/*
 * Maintains CONTRACT_DOCS, the links between contracts and their nextgen documents. Reads that
 * take a workspace join CONTRACT so that a contract of another workspace yields nothing.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.CONTRACT;
import static com.calvitra.documentstore.db.Tables.CONTRACT_DOCS;

import com.calvitra.documentstore.db.tables.pojos.ContractDocs;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class ContractDocsRepository {

    private final DSLContext dslContext;

    /** Whether the contract exists in the workspace. */
    public boolean exists(Integer workspaceId, Integer contractId) {
        // True only when the id and the workspace both match. A contract id from another workspace
        // gives false.
        return dslContext.fetchExists(CONTRACT,
                CONTRACT.ID.eq(contractId).and(CONTRACT.WORKSPACE_ID.eq(workspaceId)));
    }

    /** The document id when the document is linked to the contract of the workspace, else null. */
    public Integer getDocumentId(Integer workspaceId, Integer contractId, Integer documentId) {
        // fetchOne returns null when no link matches. It throws jOOQ's TooManyRowsException if the
        // same pair is stored more than once.
        return dslContext.select(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID)
                .from(CONTRACT_DOCS)
                .join(CONTRACT).on(CONTRACT.ID.eq(CONTRACT_DOCS.CONTRACT_ID))
                .where(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                .and(CONTRACT_DOCS.CONTRACT_ID.eq(contractId))
                .and(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .fetchOne(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID);
    }

    /**
     * Selects only the CONTRACT_DOCS columns. This way fetchInto fills ContractDocs without
     * CONTRACT's columns clashing with them. The result is empty for a contract of another
     * workspace.
     */
    public List<ContractDocs> findByContractId(int workspaceId, Integer contractId) {
        return dslContext.select(CONTRACT_DOCS.fields())
                .from(CONTRACT_DOCS)
                .join(CONTRACT).on(CONTRACT.ID.eq(CONTRACT_DOCS.CONTRACT_ID))
                .where(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                .and(CONTRACT_DOCS.CONTRACT_ID.eq(contractId))
                .fetchInto(ContractDocs.class);
    }

    /**
     * Inserts the pair as given. There is no duplicate check and no check that the contract
     * belongs to any workspace.
     */
    public void insert(ContractDocs contractDocs) {
        dslContext.insertInto(CONTRACT_DOCS)
                .set(CONTRACT_DOCS.CONTRACT_ID, contractDocs.getContractId())
                .set(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID, contractDocs.getNextgenDocumentId())
                .execute();
    }

    /**
     * Because of limit 1 with no ordering, a document linked to several contracts in the workspace
     * returns any one of them.
     */
    public Optional<Integer> findContractIdByDocumentId(int workspaceId, int documentId) {
        return dslContext.select(CONTRACT_DOCS.CONTRACT_ID)
                .from(CONTRACT_DOCS)
                .join(CONTRACT).on(CONTRACT.ID.eq(CONTRACT_DOCS.CONTRACT_ID))
                .where(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                .and(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .limit(1)
                .fetchOptional(CONTRACT_DOCS.CONTRACT_ID);
    }

    /**
     * Has no workspace join, so it returns the documents of any contract id. The list is in no
     * defined order.
     */
    public List<Integer> findDocumentIdsByContractId(int contractId) {
        return dslContext.select(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID)
                .from(CONTRACT_DOCS)
                .where(CONTRACT_DOCS.CONTRACT_ID.eq(contractId))
                .fetch(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID);
    }

    /**
     * Does the same lookup as findDocumentIdsByContractId but keeps only links whose contract
     * belongs to the workspace. The list is in no defined order.
     */
    public List<Integer> findDocumentIdsByContractIdAndWorkspaceId(int workspaceId, int contractId) {
        return dslContext.select(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID)
                .from(CONTRACT_DOCS)
                .join(CONTRACT).on(CONTRACT.ID.eq(CONTRACT_DOCS.CONTRACT_ID))
                .where(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                .and(CONTRACT_DOCS.CONTRACT_ID.eq(contractId))
                .fetch(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID);
    }

    /**
     * Inserts the same row as insert() but takes plain ids. It also does not check whether the
     * link already exists.
     */
    public void createSaveNewContractDocs(int contractId, int documentId) {
        dslContext.insertInto(CONTRACT_DOCS, CONTRACT_DOCS.CONTRACT_ID, CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID)
                .values(contractId, documentId)
                .execute();
    }

    public boolean documentIdExistsForContractIdAndWorkspaceId(int workspaceId, int contractId, int documentId) {
        // Delegates to getDocumentId, so it inherits that method's null and TooManyRowsException
        // behavior.
        return getDocumentId(workspaceId, contractId, documentId) != null;
    }
}
