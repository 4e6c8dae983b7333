/*
 * Serves the contract endpoints under /nextgen: list, fetch, create, update, delete, archive,
 * unarchive, edit the archive reason, stream a contract document, export to CSV and summarise.
 * Every handler asks NextGenContractServiceFactory for the service for EntityTypes.US_GOV_CON, so
 * all contracts here go through that one type. Workspace id and username are read from the request
 * context at call time. Read paths turn ContractManagement records into ContractResponse objects
 * through ContractResponseFactory. The list and single fetches then add assignees to those same
 * response objects before returning them.
 */
package com.calvitra.nextgen.controller;

import com.calvitra.archivestatus.exception.ArchiveStatusNotFoundException;
import com.calvitra.archivestatus.exception.ArchiveStatusValidationException;
import com.calvitra.common.ContextManagerService;
import com.calvitra.exception.CSVReportException;
import com.calvitra.nextgen.domain.ArchiveContractRequest;
import com.calvitra.nextgen.domain.ContractResponse;
import com.calvitra.nextgen.domain.ContractSummaryDTO;
import com.calvitra.nextgen.domain.EditContractArchiveReasonRequest;
import com.calvitra.nextgen.domain.SamGovContractRequest;
import com.calvitra.nextgen.domain.SamGovContractResponse;
import com.calvitra.nextgen.dto.ContractManagement;
import com.calvitra.nextgen.dto.PipelineCsvExportRequest;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.ContractAlreadyArchivedException;
import com.calvitra.nextgen.exception.ContractNotArchivedException;
import com.calvitra.nextgen.exception.EntityArchiveLockedException;
import com.calvitra.nextgen.factory.ContractResponseFactory;
import com.calvitra.nextgen.factory.NextGenContractServiceFactory;
import com.calvitra.nextgen.service.ContractCsvExporterService;
import com.calvitra.nextgen.service.ContractService;
import com.calvitra.report.TermListManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/nextgen")
@RequiredArgsConstructor
@Slf4j
public class NextgenContractController {

  private final ContextManagerService contextManagerService;

  private final ContractResponseFactory contractResponseFactory;

  private final NextGenContractServiceFactory nextGenContractServiceFactory;

  private final ContractCsvExporterService contractCsvExporterService;

  /**
   * contractId is optional and reaches the service as null when absent. The service decides how
   * that narrows the list.
   */
  @GetMapping(path = "/contract")
  public ResponseEntity<List<ContractResponse>> fetchContracts(@RequestParam(value = "contractId", required = false) String contractId) throws SQLException {
    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();

    ContractService contractService = nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON);
    List<ContractManagement> contracts = contractService.getContracts(workspaceId, contractId);

    List<ContractResponse> response = contractResponseFactory.createResponses(EntityTypes.US_GOV_CON, contracts);
    // Relies on every response built for US_GOV_CON being a SamGovContractResponse. The cast keeps
    // the same objects that are in response, so whatever enrichWithAssignees sets on them is what
    // the client receives.
    contractService.enrichWithAssignees(response.stream().map(SamGovContractResponse.class::cast).toList());

    return ResponseEntity.ok().body(response);
  }

  @GetMapping(path = "/contract/{id}")
  public ResponseEntity<ContractResponse> fetchContractById(@PathVariable("id") Integer id) throws SQLException {
    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();

    ContractService contractService = nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON);
    ContractManagement contractManagement = contractService.getContract(workspaceId, id);
    SamGovContractResponse response = (SamGovContractResponse) contractResponseFactory.createResponse(EntityTypes.US_GOV_CON, contractManagement);
    // The single-contract overload also takes the id, unlike the list version, which works from
    // the responses alone.
    contractService.enrichWithAssignees(response, id);

    return ResponseEntity.ok().body(response);
  }

  /**
   * The document comes back from the service as a name and a byte array. TermListManager streams
   * from a File, so the bytes are first written to a temporary file. On success, the content has
   * already gone out through the servlet response.
   */
  @GetMapping(path = "/contract/{contractId}/document/{docId}/stream", produces = MediaType.TEXT_PLAIN_VALUE)
  public ResponseEntity<String> streamContractDocumentById(
      @PathVariable("contractId") Integer contractId,
      @PathVariable("docId") Integer docId,
      HttpServletRequest request,
      HttpServletResponse response) {
    HttpStatus status = HttpStatus.OK;
    String message = "Contract document downloaded";

    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();

    ContractService contractService = nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON);
    // The lookup is scoped by workspace as well as by contract and document id.
    Pair<String, byte[]> doc = contractService.getContractDocument(contractId, docId, workspaceId);

    try {
      // The empty suffix gives a file name with no extension, such as Contract-42 followed by
      // random characters.
      Path tmpFilePath = Files.createTempFile("Contract-" + contractId, "");

      // The temporary copy is removed once streaming finishes
      try(Closeable onClose = () -> Files.delete(tmpFilePath)) {
        Files.write(tmpFilePath, doc.getValue());
        TermListManager manager = new TermListManager(request);
        manager.streamDocument(doc.getKey(), tmpFilePath.toFile(), false, request, response);
      }
      // The handler returns null because the document is already in the servlet response, so no
      // entity body is added.
      return null;
    } catch (IOException e) {
      // Once bytes have been sent, the status and headers can no longer change. The failure is
      // only logged.
      if (response.isCommitted()) {
        log.error("Contract document streaming failed after response was committed", e);
        return null;
      }
      // Clears any headers and buffered output the streamer left, so the 500 reply carries only
      // the exception message as plain text.
      response.reset();
      status = HttpStatus.INTERNAL_SERVER_ERROR;
      message = e.getMessage();
    }

    return ResponseEntity.status(status)
        .body(message);
  }

  @DeleteMapping(path = "/contract/{id}")
  public ResponseEntity<Void> deleteContractById(@PathVariable("id") Integer id) throws SQLException {
    ContractService contractService = nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON);
    contractService.deleteContract(id);
    return ResponseEntity.ok().build();
  }

  /**
   * The service receives the creating user and workspace. The reply is 201 with the stored
   * contract built through the same factory as the fetch endpoints, but without the assignee step.
   */
  @PostMapping(path = "/contract")
  public ResponseEntity<ContractResponse> createContract(@RequestBody SamGovContractRequest newContractManagement) throws SQLException {
    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
    String username = contextManagerService.getContext().getUsername();

    ContractService contractService = nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON);

    ContractManagement created = contractService.createContract(username, workspaceId, newContractManagement);
    return ResponseEntity
        .status(HttpStatus.CREATED)
        .body(contractResponseFactory.createResponse(EntityTypes.US_GOV_CON, created));
  }

  /**
   * There is no path id here. The whole body goes to the service, which works out which contract
   * to change, and the reply is 200 with no body.
   */
  @PutMapping(path = "/contract")
  public ResponseEntity<Void> updateContract(@RequestBody SamGovContractRequest request) throws SQLException {
    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
    String username = contextManagerService.getContext().getUsername();

    ContractService contractService = nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON);
    contractService.updateContract(username, workspaceId, request);
    return ResponseEntity.ok().build();
  }

  @PostMapping(path = "/contract/{id}/archive")
  public ResponseEntity<Void> archiveContract(
      @PathVariable("id") int id,
      @RequestBody(required = false) ArchiveContractRequest request)
      throws ContractAlreadyArchivedException, SQLException, EntityArchiveLockedException,
      ArchiveStatusNotFoundException, ArchiveStatusValidationException {

    ContractService contractService = nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON);

    // The body is optional. Without one, both the status id and the note are null, and the service
    // decides what that means.
    Integer archiveStatusId = request == null ? null : request.getArchiveStatusId();
    String archiveNote = request == null ? null : request.getArchiveNote();

    // Already-archived, locked, unknown or invalid archive-status exceptions propagate out of the
    // handler. Success gives 204.
    contractService.archiveContract(id, archiveStatusId, archiveNote);
    return ResponseEntity.noContent().build();
  }

  @PostMapping(path = "/contract/{id}/unarchive")
  public ResponseEntity<Void> unarchiveContract(@PathVariable("id") int id)
      throws ContractNotArchivedException, SQLException {

    ContractService contractService = nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON);
    contractService.unarchiveContract(id);
    return ResponseEntity.noContent().build();
  }

  @PutMapping(path = "/contract/{id}/archive-reason")
  public ResponseEntity<Void> editArchiveReason(
      @PathVariable("id") int id,
      @RequestBody EditContractArchiveReasonRequest request)
      throws ArchiveStatusNotFoundException, ArchiveStatusValidationException, ContractNotArchivedException {

    ContractService contractService = nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON);
    // The body is required on this endpoint, so its fields are read without the null check used by
    // archiveContract.
    contractService.editArchiveReason(id, request.getArchiveStatusId(), request.getArchiveNote());
    return ResponseEntity.noContent().build();
  }

  /**
   * The CSV is written straight into the servlet response by the exporter. The empty 200 entity
   * follows it.
   */
  @PostMapping(path = "/contract/export/csv")
  public ResponseEntity<Void> exportContractsToCsv(
      @RequestBody PipelineCsvExportRequest exportRequest,
      HttpServletRequest request,
      HttpServletResponse response) throws IOException, CSVReportException {

    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
    ContractService contractService = nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON);
    // A null contractId fetches every contract in the workspace. The exporter then picks rows by
    // the ids in the request.
    List<ContractManagement> contracts = contractService.getContracts(workspaceId, null);

    contractCsvExporterService.exportCsv(contracts, exportRequest.ids(), request, response);

    return ResponseEntity.ok().build();
  }

  @GetMapping(path = "/contract/summary")
  public ResponseEntity<ContractSummaryDTO> fetchContractSummary() {
    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();

    ContractService contractService = nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON);

    // The summary is computed by the service for the current workspace only.
    return ResponseEntity.ok(contractService.summarizeContracts(workspaceId));
  }

  @GetMapping(path = "/contract/archived")
  public ResponseEntity<List<ContractResponse>> fetchArchivedContracts() {
    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();

    ContractService contractService = nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON);
    // Unlike fetchContracts, archived responses get no assignee enrichment.
    List<ContractManagement> archivedContracts = contractService.getArchivedContracts(workspaceId);

    List<ContractResponse> archivedResponse = contractResponseFactory.createResponses(EntityTypes.US_GOV_CON, archivedContracts);

    return ResponseEntity.ok().body(archivedResponse);
  }
}
