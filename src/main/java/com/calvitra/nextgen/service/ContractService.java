/*
 * Declares the contract operations that callers depend on. These cover listing, reading and
 * fetching a stored document, create, update and delete, linking documents, the archive lifecycle,
 * summaries, and adding assignees to contract responses. Every method is abstract, so a concrete
 * subclass supplies all behaviour. The class has no fields, so the Lombok all-args constructor is
 * a no-arg one.
 */
package com.calvitra.nextgen.service;

import com.calvitra.archivestatus.exception.ArchiveStatusNotFoundException;
import com.calvitra.archivestatus.exception.ArchiveStatusValidationException;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.nextgen.domain.ContractRequest;
import com.calvitra.nextgen.domain.ContractSummaryDTO;
import com.calvitra.nextgen.domain.SamGovContractResponse;
import com.calvitra.nextgen.dto.ContractManagement;
import com.calvitra.nextgen.exception.ContractAlreadyArchivedException;
import com.calvitra.nextgen.exception.ContractNotArchivedException;
import com.calvitra.nextgen.exception.EntityArchiveLockedException;

import java.sql.SQLException;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
@Slf4j
public abstract class ContractService {

    /**
     * The keyword is marked nullable, so callers may pass null and every implementation must
     * accept it.
     */
    public abstract List<ContractManagement> getContracts(Integer workspaceId, @Nullable String keyword);
    public abstract ContractManagement getContract(Integer workspaceId, Integer contractId);
    /**
     * The workspace, contract and document ids together identify one document. The pair's left
     * side is a String and its right side is the document's raw bytes.
     */
    public abstract Pair<String, byte[]> getContractDocument(int workspaceId, int contractId, int documentId);

    public abstract void deleteContract(Integer contractId) throws SQLException;
    public abstract ContractManagement createContract(String username, Integer workspaceId, ContractRequest contract) throws SQLException;
    public abstract void updateContract(String username, Integer id, ContractRequest contract) throws SQLException;
    public abstract void handleLinkToContract(Integer contractId, Integer workspace, NextgenDocument document);
    /**
     * Callers must handle each declared checked exception separately: already archived, archive
     * locked, status not found and status validation, plus SQL failures.
     */
    public abstract void archiveContract(int contractId, Integer workspaceId, String reason) throws ContractAlreadyArchivedException, SQLException, EntityArchiveLockedException, ArchiveStatusNotFoundException, ArchiveStatusValidationException;
    /**
     * Unarchiving takes only the contract id, unlike archiving and reason editing, which also take
     * the workspace id.
     */
    public abstract void unarchiveContract(int contractId) throws ContractNotArchivedException, SQLException;
    public abstract void editArchiveReason(int contractId, Integer workspaceId, String newReason) throws ArchiveStatusNotFoundException, ArchiveStatusValidationException, ContractNotArchivedException;
    public abstract List<ContractManagement> getArchivedContracts(Integer workspaceId);
    public abstract ContractSummaryDTO summarizeContracts(Integer workspaceId);

    /**
     * The single-contract overload is scoped by a workspace id, while the list overload below
     * takes none.
     */
    public abstract void enrichWithAssignees(SamGovContractResponse contract, int workspaceId) throws SQLException;
    public abstract void enrichWithAssignees(List<SamGovContractResponse> contracts) throws SQLException;

}
