/*
 * Exposes the tracked-opportunity pipeline under /nextgen: every tracked opportunity of the
 * workspace (sorted and kept to a Last Updated range as the body asks), one opportunity opened
 * with its scores and assignees, an edit of an eBuy or UK tender opportunity through the service
 * for its type and source, and the CSV export of the visible rows. Reads build their responses
 * through OpportunityResponseFactory; the workspace comes from ContextManagerService.
 */
package com.calvitra.nextgen.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.ebuy.domain.EbuyRequest;
import com.calvitra.exception.CSVReportException;
import com.calvitra.nextgen.domain.BaseOpportunityResponse;
import com.calvitra.nextgen.domain.EntityRequest;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.domain.TrackedEntitiesRequest;
import com.calvitra.nextgen.dto.PipelineCsvExportRequest;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.InvalidOpportunityFieldException;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.exception.OpportunityNotFoundException;
import com.calvitra.nextgen.factory.NextGenOpportunityServiceFactory;
import com.calvitra.nextgen.factory.OpportunityResponseFactory;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.service.OpportunityCsvExporterService;
import com.calvitra.nextgen.service.OpportunityService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stateless controller: Lombok builds the constructor from the six final fields, and each handler
 * reads the workspace from ContextManagerService at call time. Because nothing is held per
 * workspace, one bean serves every workspace.
 */
@RestController
@RequestMapping("/nextgen")
@RequiredArgsConstructor
public class NextgenOpportunityController {

    private final OpportunityService opportunityService;
    private final OpportunityRepository opportunityRepository;
    private final OpportunityResponseFactory opportunityResponseFactory;
    private final NextGenOpportunityServiceFactory nextGenOpportunityServiceFactory;
    private final OpportunityCsvExporterService opportunityCsvExporterService;
    /**
     * This is the only source of the workspace id in this controller. The CSV export endpoint
     * never calls it and forwards the ids exactly as the body gives them.
     */
    private final ContextManagerService contextManagerService;

    /**
     * The body is optional, so a missing body reaches findAllTrackedForWorkspace as a null
     * request. The found opportunities are scored by the factory, their assignees are added, and
     * the list is returned as one response.
     */
    @PostMapping("/entities/allTracked")
    public ResponseEntity<List<BaseOpportunityResponse>> getAllTracked(
            @RequestBody(required = false) TrackedEntitiesRequest request) throws SQLException {
        // The workspace id is read once and used for both the query and the scoring, so the rows
        // and their scores come from the same workspace.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        List<BaseOpportunityResponse> responses = opportunityResponseFactory.createResponsesWithScores(
                opportunityService.findAllTrackedForWorkspace(workspaceId, request), workspaceId);
        // The call's return value is not used. Assignees reach the client only through changes to
        // the response objects already in the list, so this call must run before the list is
        // wrapped in the 200 answer.
        opportunityService.enrichWithAssignees(responses);
        return ResponseEntity.ok(responses);
    }

    /**
     * A read takes two lookups. A workspace-scoped existence check (archived rows included) runs
     * first, then the full row is loaded by id alone, since findFullById takes no workspace.
     */
    @GetMapping("/entity/{id}")
    public ResponseEntity<BaseOpportunityResponse> getEntity(@PathVariable int id)
            throws SQLException, OpportunityNotFoundException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // A null result covers both an unknown id and an id from another workspace. For id 42 the
        // client sees "Opportunity 42 not found".
        if (opportunityRepository.findByIdIncludingArchived(workspaceId, id) == null) {
            throw new OpportunityNotFoundException("Opportunity " + id + " not found");
        }
        OpportunityFullDTO opportunity = opportunityRepository.findFullById(id);
        // EntitySource.valueOf matches the stored source string exactly and case-sensitively. A
        // stored string that names no constant throws IllegalArgumentException, and a null string
        // throws NullPointerException.
        BaseOpportunityResponse response = opportunityResponseFactory.createResponseWithScores(
                EntitySource.valueOf(opportunity.getOpportunityDTO().getOpportunitySource()), opportunity, id,
                workspaceId);
        // List.of wraps the single response so the list-based enrichment used by getAllTracked can
        // be reused for it.
        opportunityService.enrichWithAssignees(List.of(response));
        return ResponseEntity.ok(response);
    }

    /**
     * The service is always the one for US_GOV_CON with EBUY, whatever the body holds. The answer
     * is an empty 200, and a failed update surfaces as OpportunityException or
     * InvalidOpportunityFieldException.
     */
    @PutMapping("/entity/ebuy")
    public ResponseEntity<Void> updateEbuyEntity(@RequestBody EbuyRequest request)
            throws OpportunityException, InvalidOpportunityFieldException {
        nextGenOpportunityServiceFactory.getNextGenEntityService(EntityTypes.US_GOV_CON, EntitySource.EBUY)
                .updateOpportunity(request, contextManagerService.getContext().getWorkspaceId());
        return ResponseEntity.ok().build();
    }

    /** A UK tender keeps its source details; only the user fields (estimate, link) change. */
    @PutMapping("/entity/ocds")
    public ResponseEntity<Void> updateOcdsEntity(@RequestBody EntityRequest request)
            throws OpportunityException, InvalidOpportunityFieldException {
        // The service is fixed to OCDS with FIND_A_TENDER. The caller's workspace id goes with the
        // request so the service can work in that workspace.
        nextGenOpportunityServiceFactory.getNextGenEntityService(EntityTypes.OCDS, EntitySource.FIND_A_TENDER)
                .updateOpportunity(request, contextManagerService.getContext().getWorkspaceId());
        return ResponseEntity.ok().build();
    }

    /**
     * The ids, sort column, sort order and time zone come from the body record and are handed on
     * as they are, together with the raw servlet request and response.
     */
    @PostMapping("/entities/export/csv")
    public ResponseEntity<Void> exportEntitiesToCsv(
            @RequestBody PipelineCsvExportRequest exportRequest,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, CSVReportException, SQLException {
        // The service writes the file to the servlet response itself, as the proposal export does.
        opportunityCsvExporterService.exportCsv(exportRequest.ids(), exportRequest.sortColumn(),
                exportRequest.sortOrder(), exportRequest.timeZone(), request, response);
        // The empty 200 is built only after exportCsv has returned. Any IOException,
        // CSVReportException or SQLException it throws propagates instead.
        return ResponseEntity.ok().build();
    }
}
