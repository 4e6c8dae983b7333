/*
 * Exposes HTTP endpoints under /nextgen/proposal to start, read, update, delete, archive,
 * unarchive and export proposals, with each handler reading path ids and optional bodies and
 * handing the real work to ProposalService and its sibling services. A read merges several
 * sources: the service's full proposal, a workspace-specific response built by
 * ProposalResponseFactory, stage data from the kanban repository, outline completion and
 * assignees. Archive and unarchive can cascade to the linked opportunity; the proposal step always
 * runs first and supplies the opportunity id. Workspace and username come from
 * ContextManagerService on each request, never from request parameters.
 */
package com.calvitra.nextgen.controller;

import com.calvitra.archivestatus.exception.ArchiveStatusNotFoundException;
import com.calvitra.archivestatus.exception.ArchiveStatusValidationException;
import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.tables.pojos.KanbanColumns;
import com.calvitra.entity.Context;
import com.calvitra.exception.CSVReportException;
import com.calvitra.nextgen.assignee.service.EntityAssigneeService;
import com.calvitra.nextgen.domain.ArchiveProposalRequest;
import com.calvitra.nextgen.domain.BaseProposalResponse;
import com.calvitra.nextgen.domain.EditProposalArchiveReasonRequest;
import com.calvitra.nextgen.domain.ProposalDeleteCheckResponse;
import com.calvitra.nextgen.domain.UnarchiveProposalRequest;
import com.calvitra.nextgen.domain.UpdateProposalRequest;
import com.calvitra.nextgen.domain.enums.AssignableEntityType;
import com.calvitra.nextgen.dto.PipelineCsvExportRequest;
import com.calvitra.nextgen.dto.ProposalDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;
import com.calvitra.nextgen.dto.ProposalListItem;
import com.calvitra.nextgen.exception.EntityArchiveLockedException;
import com.calvitra.nextgen.exception.OpportunityAlreadyArchivedException;
import com.calvitra.nextgen.exception.OpportunityNotArchivedException;
import com.calvitra.nextgen.exception.OpportunityNotFoundException;
import com.calvitra.nextgen.exception.ProposalAlreadyArchivedException;
import com.calvitra.nextgen.exception.ProposalAlreadyExistsException;
import com.calvitra.nextgen.exception.ProposalNotArchivedException;
import com.calvitra.nextgen.exception.ProposalNotFoundException;
import com.calvitra.nextgen.factory.ProposalResponseFactory;
import com.calvitra.nextgen.kanban.repository.ProposalKanbanRepository;
import com.calvitra.nextgen.service.OpportunityService;
import com.calvitra.nextgen.service.ProposalCsvExporterService;
import com.calvitra.nextgen.service.ProposalService;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;
import com.calvitra.proposaloutline.repository.ProposalOutlineRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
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
@RequestMapping("/nextgen/proposal")
@RequiredArgsConstructor
public class NextgenProposalController {
    private final ProposalService proposalService;
    private final ProposalResponseFactory proposalResponseFactory;
    private final ProposalKanbanRepository kanbanRepository;
    private final ContextManagerService contextManagerService;
    private final OpportunityService opportunityService;
    private final ProposalCsvExporterService proposalCsvExporterService;
    private final ProposalOutlineRepository proposalOutlineRepository;

    @Lazy
    @Autowired
    private EntityAssigneeService entityAssigneeService;

    @PostMapping("/{opportunityId}")
    public ResponseEntity<Integer> startProposal(
        @PathVariable Integer opportunityId,
        @RequestParam(defaultValue = "false") boolean copyAssignees
    ) throws SQLException, ProposalAlreadyExistsException, OpportunityNotFoundException {
        // The proposal must exist before owners can be copied, because copyOwners needs its new id
        // as the target. With copyAssignees at its default of false, the endpoint only creates the
        // proposal and returns its id.
        int proposalId = proposalService.startProposal(opportunityId);
        if (copyAssignees) {
            entityAssigneeService.copyOwners(
                AssignableEntityType.OPPORTUNITY, opportunityId,
                AssignableEntityType.PROPOSAL, proposalId);
        }
        return ResponseEntity.ok(proposalId);
    }

    @GetMapping("/{proposalId}")
    public ResponseEntity<BaseProposalResponse> getProposal(@PathVariable("proposalId") Integer proposalId) throws SQLException, ProposalNotFoundException {
        ProposalFullDTO proposalFullDTO = proposalService.getProposal(proposalId);
        // The caller's workspace, not anything in the request, decides which BaseProposalResponse
        // subtype the factory builds.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();

        // Use factory to create the appropriate response type based on workspace
        BaseProposalResponse response = proposalResponseFactory.createResponse(proposalFullDTO, workspaceId);

        // Add stage info
        KanbanColumns stageInfo = kanbanRepository.getStageInfoForProposal(proposalId);

        // When the repository finds no stage, stageName and stageColor stay unset and the request
        // still succeeds.
        if (stageInfo != null) {
            response.setStageName(stageInfo.getName());
            response.setStageColor(stageInfo.getColor());
        }

        // Add hasProposalOutline indicator
        response.setHasProposalOutline(
                proposalOutlineRepository.existsCompletedByOwner(
                        OutlineOwnerType.PROPOSAL.name(), proposalId));

        // Enrich with assignee information
        proposalService.enrichWithAssignees(response, proposalId);

        return ResponseEntity.ok(response);
    }

    @PutMapping("/{proposalId}")
    public ResponseEntity<ProposalDTO> updateProposal(
            @PathVariable("proposalId") Integer proposalId,
            @Valid @RequestBody UpdateProposalRequest request) throws ProposalNotFoundException {
        ProposalDTO updated = proposalService.updateDetails(proposalId, request);
        return ResponseEntity.ok(updated);
    }

    @DeleteMapping("/{proposalId}")
    public ResponseEntity<Boolean> deleteProposal(@PathVariable("proposalId") Integer proposalId) throws SQLException {
        // The body is the service's boolean result, so a 200 carrying false is possible; the
        // delete-check endpoint below lets a client ask first without deleting anything.
        return ResponseEntity.ok(proposalService.deleteProposal(proposalId));
    }

    /**
     * Pre-check whether a proposal can be deleted.
     */
    @GetMapping("/{id}/delete-check")
    public ResponseEntity<ProposalDeleteCheckResponse> checkDelete(@PathVariable int id) {
        return ResponseEntity.ok(proposalService.checkProposalDelete(id));
    }

    /**
     * Archives a proposal with an optional archive status classification and reason note.
     * When includeOpportunity is true, the linked opportunity is also archived with the
     * supplied opportunityArchiveStatusId/archiveNote. The body is optional.
     */
    @PostMapping("/{id}/archive")
    public ResponseEntity<Void> archiveProposal(
            @PathVariable int id,
            @RequestBody(required = false) ArchiveProposalRequest request)
            throws ProposalAlreadyArchivedException, ProposalNotFoundException, SQLException,
            OpportunityAlreadyArchivedException, OpportunityNotFoundException, EntityArchiveLockedException,
            ArchiveStatusNotFoundException, ArchiveStatusValidationException {
        // A missing body counts as all defaults: no opportunity cascade, and null status id,
        // opportunity status id and note, all passed through unchanged. For example,
        // {includeOpportunity: true, archiveStatusId: 3, opportunityArchiveStatusId: 5,
        // archiveNote: "lost"} archives the proposal with status 3 and note "lost", then the
        // opportunity with status 5 and the same note.
        boolean shouldArchiveOpportunity = request != null && request.isIncludeOpportunity();
        Integer archiveStatusId = request == null ? null : request.getArchiveStatusId();
        Integer opportunityArchiveStatusId = request == null ? null : request.getOpportunityArchiveStatusId();
        String archiveNote = request == null ? null : request.getArchiveNote();

        // The context is fetched once and reused, so the lock check and the opportunity archive
        // see the same workspace and username.
        Context ctx = contextManagerService.getContext();
        if (shouldArchiveOpportunity) {
            // Fail fast on any locked descendant so we never leave the proposal archived while the
            // opportunity archive rejects.
            proposalService.assertNoLockedItemsAcrossCascade(id, ctx);
        }

        ProposalDTO proposalDTO = proposalService.archiveProposal(id, archiveStatusId, archiveNote);

        if (shouldArchiveOpportunity) {
            // The opportunity id comes from the proposal that was just archived, so this step must
            // follow archiveProposal. Both entities share the one archiveNote, while each gets its
            // own status id.
            opportunityService.archive(ctx.getWorkspaceId(), proposalDTO.getOpportunityId(), ctx.getUsername(),
                    false, opportunityArchiveStatusId, archiveNote);
        }

        return ResponseEntity.noContent().build();
    }

    /**
     * Unarchives a proposal. When includeOpportunity is true, also unarchives the linked
     * opportunity. The body is optional.
     */
    @PostMapping("/{id}/unarchive")
    public ResponseEntity<Void> unarchiveProposal(
            @PathVariable int id,
            @RequestBody(required = false) UnarchiveProposalRequest request)
            throws ProposalNotArchivedException, ProposalNotFoundException, SQLException,
            OpportunityNotArchivedException, OpportunityNotFoundException {
        boolean shouldUnarchiveOpportunity = request != null && request.isIncludeOpportunity();
        // Unarchiving the proposal first does two things: a missing or not-archived proposal
        // throws before the opportunity is touched, and the call yields the opportunity id. The
        // context is fetched only when the cascade is requested.
        ProposalDTO proposalDTO = proposalService.unarchiveProposal(id);
        if (shouldUnarchiveOpportunity) {
            Context ctx = contextManagerService.getContext();
            opportunityService.unarchive(ctx.getWorkspaceId(), proposalDTO.getOpportunityId(), ctx.getUsername());
        }
        return ResponseEntity.noContent().build();
    }

    /**
     * Edits the archive status and archive reason note on an already-archived proposal.
     */
    @PutMapping("/{id}/archive-reason")
    public ResponseEntity<Void> editArchiveReason(
            @PathVariable int id,
            @RequestBody EditProposalArchiveReasonRequest request)
            throws ProposalNotFoundException, ProposalNotArchivedException,
            ArchiveStatusNotFoundException, ArchiveStatusValidationException {
        // Unlike archive and unarchive, this body is required, so request is never null here. The
        // status id and note go to the service as given.
        proposalService.editArchiveReason(id, request.getArchiveStatusId(), request.getArchiveNote());
        return ResponseEntity.noContent().build();
    }

    /**
     * Lists archived proposals.
     */
    @GetMapping("/archived")
    public ResponseEntity<List<ProposalListItem>> getArchivedProposals() {
        return ResponseEntity.ok(proposalService.getArchivedProposals());
    }

    @PostMapping("/export/csv")
    public ResponseEntity<Void> exportProposalsToCSV(
            @RequestBody PipelineCsvExportRequest exportRequest,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, CSVReportException, SQLException {
        // The service receives the servlet request and response directly, so whatever it writes
        // goes straight to the client, and the empty 200 returned afterwards adds no body of its
        // own. The ids, sort column, sort order and time zone from the body pass through
        // unchanged.
        proposalCsvExporterService.exportCsv(
                exportRequest.ids(),
                exportRequest.sortColumn(),
                exportRequest.sortOrder(),
                exportRequest.timeZone(),
                request,
                response);
        return ResponseEntity.ok().build();
    }
}
