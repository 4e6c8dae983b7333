package com.calvitra.proposaloutline.controller;

import com.calvitra.activitylog.util.ActivityRequestSource;
import com.calvitra.common.ContextManager;
import com.calvitra.entity.Context;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmFeatureGate;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.dto.TtlLockState;
import com.calvitra.proposaloutline.dictionary.OutlineDictionaryHitsService;
import com.calvitra.proposaloutline.dto.AttachDocumentCommand;
import com.calvitra.proposaloutline.dto.AttachDocumentResponseDto;
import com.calvitra.proposaloutline.dto.BatchUpdateTitlesRequestDto;
import com.calvitra.proposaloutline.dto.ClarificationGate;
import com.calvitra.proposaloutline.dto.CombineDocumentsCommand;
import com.calvitra.proposaloutline.dto.CombineDocumentsRequestDto;
import com.calvitra.proposaloutline.dto.CombineDocumentsResponseDto;
import com.calvitra.proposaloutline.dto.CreateManualProposalOutlineRequestDto;
import com.calvitra.proposaloutline.dto.CreateOutlineRequirementRequestDto;
import com.calvitra.proposaloutline.dto.DeleteOutlineRequestDto;
import com.calvitra.proposaloutline.dto.DetachDocumentRequestDto;
import com.calvitra.proposaloutline.dto.DetachDocumentResponseDto;
import com.calvitra.proposaloutline.dto.GateAnswersRequestDto;
import com.calvitra.proposaloutline.dto.GateAnswersResponseDto;
import com.calvitra.proposaloutline.dto.GenerateProposalOutlineRequestDto;
import com.calvitra.proposaloutline.dto.GenerateProposalOutlineResponseDto;
import com.calvitra.proposaloutline.dto.LinkedOutlineItemDto;
import com.calvitra.proposaloutline.dto.OutlineDictionaryHitsDto;
import com.calvitra.proposaloutline.dto.OutlineDocumentParagraphDto;
import com.calvitra.proposaloutline.dto.OutlineRequirementDto;
import com.calvitra.proposaloutline.dto.OutlineRunSnapshotDto;
import com.calvitra.proposaloutline.dto.OutlineStage;
import com.calvitra.proposaloutline.dto.ProcessingStatus;
import com.calvitra.proposaloutline.dto.ProposalDocumentInfoDto;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.dto.ProposalOutlineItemsResponseDto;
import com.calvitra.proposaloutline.dto.ProposalOutlineLockStateDto;
import com.calvitra.proposaloutline.dto.ProposalOutlineResponseDto;
import com.calvitra.proposaloutline.dto.ReExtractRequestDto;
import com.calvitra.proposaloutline.dto.RegenerateProposalOutlineRequestDto;
import com.calvitra.proposaloutline.dto.ResumeProposalOutlineRequestDto;
import com.calvitra.proposaloutline.dto.StartWritingRequestDto;
import com.calvitra.proposaloutline.dto.StartWritingResponseDto;
import com.calvitra.proposaloutline.dto.StructureConfirmRequestDto;
import com.calvitra.proposaloutline.dto.SyncHeadingsRequestDto;
import com.calvitra.proposaloutline.dto.SyncHeadingsResponseDto;
import com.calvitra.proposaloutline.dto.UpdateOutlineRequirementRequestDto;
import com.calvitra.proposaloutline.dto.UpdateProposalOutlineRequestDto;
import com.calvitra.proposaloutline.dto.UpdateSectionStatusRequestDto;
import com.calvitra.proposaloutline.exception.GenAiDisabledException;
import com.calvitra.proposaloutline.exception.OutlineNotFoundException;
import com.calvitra.proposaloutline.exception.ProposalOutlineLockedException;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;
import com.calvitra.proposaloutline.security.OutlineEditAuthorizer;
import com.calvitra.proposaloutline.service.OutlineAutoLinkService;
import com.calvitra.proposaloutline.service.OutlineRequirementCurationService;
import com.calvitra.proposaloutline.service.ProposalOutlineExportService;
import com.calvitra.proposaloutline.service.ProposalOutlineLockService;
import com.calvitra.proposaloutline.service.ProposalOutlineService;
import com.calvitra.proposaloutline.service.ProposalOutlineSseService;
import com.calvitra.proposaloutline.service.StagedOutlinePipelineService;
import com.calvitra.security.VirusScanService;
import com.calvitra.sse.dto.SseConnectionResponse;
import com.calvitra.sse.dto.SseMessageHistoryDto;
import com.calvitra.sse.security.SsePrincipal;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * REST controller for Proposal Outline management operations.
 * Provides endpoints for generating, retrieving, updating, and deleting proposal outlines.
 *
 * <p>Polymorphic endpoints support both SOLICITATION and PROJECT-level outlines:
 * <ul>
 *   <li>POST /api/proposal-outlines - Generate proposal outline (AI-generated)</li>
 *   <li>POST /api/proposal-outlines/manual - Create manual outline</li>
 *   <li>POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/regenerate - Regenerate outline</li>
 *   <li>POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/retry - Retry failed outline</li>
 *   <li>GET /api/proposal-outlines/owner/{ownerType}/{ownerId} - Get outline by owner type and ID</li>
 *   <li>GET /api/proposal-outlines/owner/{ownerType}/{ownerId}/outline-items - Get hierarchical outline tree</li>
 *   <li>GET /api/proposal-outlines/owner/{ownerType}/{ownerId}/documents - Get documents for owner</li>
 *   <li>GET /api/proposal-outlines/owner/{ownerType}/{ownerId}/documents/{documentId}/paragraphs - Get paragraphs</li>
 *   <li>GET /api/proposal-outlines/owner/{ownerType}/{ownerId}/requirements - Get requirements checklist</li>
 *   <li>POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/requirements - Add requirement</li>
 *   <li>PUT /api/proposal-outlines/owner/{ownerType}/{ownerId}/requirements/{requirementId} - Edit requirement</li>
 *   <li>DELETE /api/proposal-outlines/owner/{ownerType}/{ownerId}/requirements/{requirementId} - Remove requirement</li>
 *   <li>PUT /api/proposal-outlines/owner/{ownerType}/{ownerId} - Update outline</li>
 *   <li>DELETE /api/proposal-outlines/owner/{ownerType}/{ownerId} - Delete outline</li>
 *   <li>GET /api/proposal-outlines/owner/{ownerType}/{ownerId}/stream/reconnect - Get SSE stream connection info for reconnection</li>
 *   <li>POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/lock - Acquire edit lock on outline</li>
 *   <li>POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/unlock - Release edit lock on outline</li>
 *   <li>POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/items/{itemId}/start-writing - Send section(s) to document editor</li>
 *   <li>POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/combine-documents - Send all sections as one document</li>
 *   <li>GET /api/proposal-outlines/owner/{ownerType}/{ownerId}/documents/{documentId}/linked-items - Get outline items linked to a document</li>
 *   <li>PUT /api/proposal-outlines/owner/{ownerType}/{ownerId}/items/batch-titles - Bulk update outline item titles</li>
 *   <li>POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/items/{atOutlineItemId}/attach-document - Attach external .docx file to section</li>
 * </ul>
 */
@Slf4j
@RestController
@RequestMapping("/api/proposal-outlines")
@RequiredArgsConstructor
@SuppressWarnings({"PMD.CommentRequired", "PMD.GuardLogStatement"})
public class ProposalOutlineController {

    private final ProposalOutlineService outlineService;
    private final OutlineAutoLinkService autoLinkService;
    private final ProposalOutlineLockService lockService;
    private final ProposalOutlineSseService sseService;
    private final ProposalOutlineExportService exportService;
    private final StagedOutlinePipelineService stagedPipelineService;
    private final VirusScanService virusScanService;

    @Autowired @Lazy
    private OutlineRequirementCurationService curationService;

    @Autowired @Lazy
    private LlmFeatureGate llmFeatureGate;

    @Autowired @Lazy
    private OutlineEditAuthorizer outlineEditAuthorizer;

    @Autowired @Lazy
    private OutlineDictionaryHitsService dictionaryHitsService;

    /** SSE flow id of an outline: proposal-outline-{id}. */
    private String getFlowId(Integer outlineId) {
        return "proposal-outline-" + outlineId;
    }

    /**
     * Rejects new AI outline work with {@link GenAiDisabledException} when the proposal-outline
     * AI feature is not available.
     */
    private void requireAnalysisAiEnabled() {
        if (!llmFeatureGate.isAvailable(LlmFeature.PROPOSAL_OUTLINE)) {
            log.info("Refusing outline generation: AI features are disabled by administrator");
            throw new GenAiDisabledException();
        }
    }

    /**
     * The flow id arrives from the client; a missing or malformed value is rejected with
     * {@link OutlineNotFoundException} instead of failing on number parsing.
     */
    private static final Pattern OUTLINE_FLOW_ID = Pattern.compile("proposal-outline-(\\d{1,9})");

    private Integer parseOutlineIdOrReject(String flowId) {
        Matcher matcher = flowId == null ? null : OUTLINE_FLOW_ID.matcher(flowId);
        if (matcher == null || !matcher.matches()) {
            throw new OutlineNotFoundException("Malformed outline flow id: " + flowId);
        }
        return Integer.valueOf(matcher.group(1));
    }
    // =============================================
    // Generation Operations (Polymorphic)
    // =============================================

    /**
     * Generate a new proposal outline for SOLICITATION or PROJECT.
     *
     * <p>POST /api/proposal-outlines</p>
     * <p>Request body: {"ownerType": "SOLICITATION", "ownerId": 1, "documentIds": [1,2,3]} or {"ownerType": "PROJECT", "ownerId": 101, "documentIds": [1,2,3]}</p>
     *
     * <p>Generates outline using the specified documents for the owner (SOLICITATION or PROJECT).</p>
     *
     * @param request request body with ownerType, ownerId and documentIds
     * @return HTTP 202 Accepted with generation status
     * @throws SQLException if database operation fails
     */
    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<GenerateProposalOutlineResponseDto> generateOutline(
            @Valid @RequestBody GenerateProposalOutlineRequestDto request
    ) throws SQLException {
        outlineEditAuthorizer.requireCanEdit();
        requireAnalysisAiEnabled();
        Integer workspaceId = getWorkspaceIdFromContext();

        log.info("Generating outline for ownerType={}, ownerId={}, workspaceId={}, documentIds={}",
                request.getOwnerType(), request.getOwnerId(), workspaceId, request.getDocumentIds());

        outlineService.admitSources(request.getOwnerType(), request.getOwnerId(),
                request.getDocumentIds(), workspaceId);

        BiConsumer<ProposalOutlineEventType, String> notify =
                (type, msg) -> log.debug("Outline event: type={}, message={}", type, msg);
        GenerateProposalOutlineResponseDto response =
                outlineService.generateProposalOutline(request, currentInitiator(), notify);

        return ResponseEntity.status(HttpStatus.ACCEPTED).body(response);
    }

    /**
     * Create a manual proposal outline for SOLICITATION or PROJECT.
     *
     * <p>POST /api/proposal-outlines/manual</p>
     *
     * <p>Creates a manual outline without AI generation.</p>
     *
     * @param request request body with ownerType and ownerId
     * @return HTTP 201 Created with generation result
     */
    @PostMapping(value = "/manual", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<GenerateProposalOutlineResponseDto> createManualOutline(
            @Valid @RequestBody CreateManualProposalOutlineRequestDto request
    ) {
        outlineEditAuthorizer.requireCanEdit();
        Integer workspaceId = getWorkspaceIdFromContext();

        log.info("Creating manual outline for ownerType={}, ownerId={}, workspaceId={}",
                request.getOwnerType(), request.getOwnerId(), workspaceId);

        GenerateProposalOutlineResponseDto response =
                outlineService.createManualProposalOutline(request, workspaceId);

        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    /**
     * Regenerate an existing proposal outline for SOLICITATION or PROJECT.
     *
     * <p>POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/regenerate</p>
     * <p>Request body: {"documentIds": [1,2,3]}</p>
     *
     * <p>Re-generates the outline using the specified documents for the owner.</p>
     *
     * @param ownerType the owner type (SOLICITATION or PROJECT)
     * @param ownerId owner ID
     * @param request request body with documentIds
     * @return HTTP 202 Accepted with generation status
     * @throws SQLException if database operation fails
     * @throws ProposalOutlineLockedException if outline is locked
     */
    @PostMapping(value = "/owner/{ownerType}/{ownerId}/regenerate", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<GenerateProposalOutlineResponseDto> regenerateOutline(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @Valid @RequestBody RegenerateProposalOutlineRequestDto request
    ) throws SQLException, ProposalOutlineLockedException {
        outlineEditAuthorizer.requireCanEdit();
        requireAnalysisAiEnabled();
        Integer workspaceId = getWorkspaceIdFromContext();

        log.info("Regenerating outline for ownerType={}, ownerId={}, workspaceId={}, documentIds={}",
                ownerType, ownerId, workspaceId, request.getDocumentIds());

        // Admit the requested sources before regenerating.
        outlineService.admitRegeneratedSources(ownerType, ownerId, request.getDocumentIds(), workspaceId);

        // Build the regenerate request with ownerType and ownerId from path
        GenerateProposalOutlineRequestDto generateRequest = GenerateProposalOutlineRequestDto.builder()
                .ownerType(ownerType)
                .ownerId(ownerId)
                .documentIds(request.getDocumentIds())
                .build();

        BiConsumer<ProposalOutlineEventType, String> notify =
                (type, msg) -> log.debug("Broadcasting outline regenerate event: type={}, message={}", type, msg);
        GenerateProposalOutlineResponseDto response =
                outlineService.regenerateProposalOutline(generateRequest, currentInitiator(), notify);

        return ResponseEntity.status(HttpStatus.ACCEPTED).body(response);
    }

    /**
     * Retry a failed proposal outline for SOLICITATION or PROJECT.
     *
     * <p>POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/retry</p>
     *
     * <p>Resumes the staged generation from the stage that failed.</p>
     *
     * @param ownerType the owner type (SOLICITATION or PROJECT)
     * @param ownerId owner ID
     * @return HTTP 202 Accepted with generation status
     */
    @PostMapping(value = "/owner/{ownerType}/{ownerId}/retry", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<GenerateProposalOutlineResponseDto> retryOutline(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId
    ) {
        outlineEditAuthorizer.requireCanEdit();
        Integer workspaceId = getWorkspaceIdFromContext();

        log.info("Retrying failed outline for ownerType={}, ownerId={}, workspaceId={}", ownerType, ownerId, workspaceId);

        OutlineStage stage = stagedPipelineService.retryFailedStage(ownerType, ownerId, currentInitiator());

        return ResponseEntity.status(HttpStatus.ACCEPTED)
                .body(GenerateProposalOutlineResponseDto.builder()
                        .ownerType(ownerType)
                        .ownerId(ownerId)
                        .status(ProcessingStatus.IN_PROGRESS)
                        .message("Resuming outline generation from " + stage.name())
                        .build());
    }

    /**
     * Resume the outline generation with the given documents.
     *
     * <p>POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/resume</p>
     * <p>Body: {@code {"documentIds": [1,2,3]}}</p>
     */
    @PostMapping(value = "/owner/{ownerType}/{ownerId}/resume", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<GenerateProposalOutlineResponseDto> resumeOutline(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @Valid @RequestBody ResumeProposalOutlineRequestDto request
    ) throws SQLException {
        outlineEditAuthorizer.requireCanEdit();
        Integer workspaceId = getWorkspaceIdFromContext();

        log.info("Resuming outline for ownerType={}, ownerId={}, workspaceId={}", ownerType, ownerId, workspaceId);

        // Admit the requested sources before resuming.
        outlineService.admitResumedSources(ownerType, ownerId, request.getDocumentIds(), workspaceId);

        GenerateProposalOutlineResponseDto response =
                outlineService.resumeProposalOutline(ownerType, ownerId, request, currentInitiator());

        return ResponseEntity.status(HttpStatus.ACCEPTED).body(response);
    }

    /**
     * Record the answers for a staged clarification gate.
     */
    @PostMapping(value = "/owner/{ownerType}/{ownerId}/gates/{gate}/answers",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<GateAnswersResponseDto> recordGateAnswers(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @PathVariable String gate,
            @Valid @RequestBody GateAnswersRequestDto request
    ) {
        outlineEditAuthorizer.requireCanEdit();
        GateAnswersResponseDto response = stagedPipelineService.recordGateAnswers(
                ownerType, ownerId, parseGate(gate), request.getAnswers(), currentInitiator());
        return ResponseEntity.ok(response);
    }

    /**
     * Confirm a staged clarification gate, optionally with a structure choice.
     */
    @PostMapping(value = "/owner/{ownerType}/{ownerId}/gates/{gate}/confirm",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Void> confirmGate(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @PathVariable String gate,
            @RequestBody(required = false) StructureConfirmRequestDto structure
    ) {
        outlineEditAuthorizer.requireCanEdit();
        stagedPipelineService.confirmGate(ownerType, ownerId, parseGate(gate), structure, currentInitiator());
        return ResponseEntity.status(HttpStatus.ACCEPTED).build();
    }

    /**
     * Re-run extraction at the requirements review gate; {@code reclassify} is passed on to the
     * pipeline and defaults to false when no body is sent.
     */
    @PostMapping(value = "/owner/{ownerType}/{ownerId}/gates/req-review/re-extract",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Void> reExtract(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @RequestBody(required = false) ReExtractRequestDto request
    ) {
        outlineEditAuthorizer.requireCanEdit();
        boolean reclassify = request != null && request.reclassify();
        stagedPipelineService.reExtract(ownerType, ownerId, reclassify, currentInitiator());
        return ResponseEntity.status(HttpStatus.ACCEPTED).build();
    }

    /**
     * Maps the gate URL segment to a {@link ClarificationGate}; unknown values are rejected.
     */
    private ClarificationGate parseGate(String gate) {
        return switch (gate) {
            case "type-review" -> ClarificationGate.TYPE_REVIEW;
            case "req-review" -> ClarificationGate.REQ_REVIEW;
            default -> throw new IllegalArgumentException("Unknown gate: " + gate);
        };
    }

    // =============================================
    // Requirements checklist curation
    // =============================================

    /** List the requirements checklist. */
    @GetMapping(value = "/owner/{ownerType}/{ownerId}/requirements",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<List<OutlineRequirementDto>> listRequirements(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId
    ) {
        return ResponseEntity.ok(
                curationService.listRequirements(ownerType, ownerId, getWorkspaceIdFromContext()));
    }

    /** Manually add a requirement to the checklist. */
    @PostMapping(value = "/owner/{ownerType}/{ownerId}/requirements",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<OutlineRequirementDto> addRequirement(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @Valid @RequestBody CreateOutlineRequirementRequestDto request
    ) {
        outlineEditAuthorizer.requireCanEdit();
        return ResponseEntity.status(HttpStatus.CREATED).body(
                curationService.addRequirement(ownerType, ownerId, request,
                        getWorkspaceIdFromContext(), ContextManager.getContext().getUsername()));
    }

    /** Edit a requirement. */
    @PutMapping(value = "/owner/{ownerType}/{ownerId}/requirements/{requirementId}",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<OutlineRequirementDto> updateRequirement(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @PathVariable @Positive Integer requirementId,
            @Valid @RequestBody UpdateOutlineRequirementRequestDto request
    ) {
        outlineEditAuthorizer.requireCanEdit();
        return ResponseEntity.ok(
                curationService.updateRequirement(ownerType, ownerId, requirementId, request,
                        getWorkspaceIdFromContext(), ContextManager.getContext().getUsername()));
    }

    /** Remove a requirement from the checklist. */
    @DeleteMapping(value = "/owner/{ownerType}/{ownerId}/requirements/{requirementId}")
    public ResponseEntity<Void> removeRequirement(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @PathVariable @Positive Integer requirementId
    ) {
        outlineEditAuthorizer.requireCanEdit();
        curationService.removeRequirement(ownerType, ownerId, requirementId, getWorkspaceIdFromContext());
        return ResponseEntity.noContent().build();
    }

    // =============================================
    // Retrieval Operations (by Owner - Polymorphic)
    // =============================================

    /**
     * Get outline by owner type and owner ID.
     *
     * <p>GET /api/proposal-outlines/owner/{ownerType}/{ownerId}</p>
     *
     * <p>Retrieves the outline for the given owner (SOLICITATION or PROJECT).</p>
     *
     * @param ownerType the owner type (SOLICITATION or PROJECT)
     * @param ownerId owner ID
     * @return HTTP 200 OK with complete outline
     * @throws OutlineNotFoundException if outline not found
     */
    @GetMapping(value = "/owner/{ownerType}/{ownerId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<ProposalOutlineResponseDto> getOutlineByOwner(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId
    ) {
        Integer workspaceId = getWorkspaceIdFromContext();
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);

        ProposalOutlineResponseDto outline = outlineService.getOutlineByOwner(type, ownerId, workspaceId);

        return ResponseEntity.ok(outline);
    }

    /**
     * Get outline items as a hierarchical tree.
     *
     * <p>GET /api/proposal-outlines/owner/{ownerType}/{ownerId}/outline-items</p>
     *
     * @param ownerType the owner type (SOLICITATION or PROJECT)
     * @param ownerId owner ID
     * @return HTTP 200 OK with items tree
     * @throws OutlineNotFoundException if outline not found
     * @throws SQLException if database operation fails
     */
    @GetMapping(value = "/owner/{ownerType}/{ownerId}/outline-items", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<ProposalOutlineItemsResponseDto> getOutlineItems(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId
    ) throws SQLException {
        Integer workspaceId = getWorkspaceIdFromContext();
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);

        ProposalOutlineItemsResponseDto items = outlineService.getOutlineItemsTree(type, ownerId, workspaceId);

        return ResponseEntity.ok(items);
    }

    /**
     * Get documents for owner.
     *
     * <p>GET /api/proposal-outlines/owner/{ownerType}/{ownerId}/documents</p>
     *
     * @param ownerType the owner type (SOLICITATION or PROJECT)
     * @param ownerId owner ID
     * @return HTTP 200 OK with list of document info
     * @throws OutlineNotFoundException if outline not found
     */
    @GetMapping(value = "/owner/{ownerType}/{ownerId}/documents", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<List<ProposalDocumentInfoDto>> getOwnerDocuments(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId
    ) {
        Integer workspaceId = getWorkspaceIdFromContext();
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);

        List<ProposalDocumentInfoDto> documents = outlineService.getDocumentsForOwner(type, ownerId, workspaceId);

        return ResponseEntity.ok(documents);
    }

    /**
     * Get paragraphs from a document.
     *
     * <p>GET /api/proposal-outlines/owner/{ownerType}/{ownerId}/documents/{documentId}/paragraphs</p>
     *
     * @param ownerType the owner type (SOLICITATION or PROJECT)
     * @param ownerId owner ID
     * @param documentId document ID
     * @return HTTP 200 OK with list of paragraphs
     * @throws OutlineNotFoundException if outline/document not found
     */
    @GetMapping(value = "/owner/{ownerType}/{ownerId}/documents/{documentId}/paragraphs",
                produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<List<OutlineDocumentParagraphDto>> getDocumentParagraphs(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @PathVariable @Positive Integer documentId
    ) {
        Integer workspaceId = getWorkspaceIdFromContext();
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);

        List<OutlineDocumentParagraphDto> paragraphs = outlineService.getDocumentParagraphs(
                type, ownerId, documentId, workspaceId);

        return ResponseEntity.ok(paragraphs);
    }

    /**
     * Find dictionary phrase hits inside a document's paragraphs.
     *
     * <p>GET /api/proposal-outlines/owner/{ownerType}/{ownerId}/documents/{documentId}/dictionary-hits</p>
     *
     * <p>Optional {@code ?dictionaryId=} limits the search to a single dictionary.</p>
     *
     * @param ownerType the owner type (SOLICITATION or PROJECT)
     * @param ownerId owner ID
     * @param documentId document ID
     * @param dictionaryId optional dictionary filter
     * @return HTTP 200 OK with the hits
     * @throws OutlineNotFoundException if outline/document not found
     * @throws SQLException if database operation fails
     */
    @GetMapping(value = "/owner/{ownerType}/{ownerId}/documents/{documentId}/dictionary-hits",
                produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<OutlineDictionaryHitsDto> getDocumentDictionaryHits(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @PathVariable @Positive Integer documentId,
            @RequestParam(required = false) @Positive Integer dictionaryId
    ) throws SQLException {
        Integer workspaceId = getWorkspaceIdFromContext();
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);

        return ResponseEntity.ok(
                dictionaryHitsService.findHits(type, ownerId, documentId, dictionaryId, workspaceId));
    }

    /**
     * List all outlines in the workspace.
     *
     * <p>GET /api/proposal-outlines</p>
     *
     * @return HTTP 200 OK with list of outlines
     */
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<List<ProposalOutlineResponseDto>> listOutlines() {
        Integer workspaceId = getWorkspaceIdFromContext();

        List<ProposalOutlineResponseDto> outlines = outlineService.listOutlinesByWorkspace(workspaceId);

        return ResponseEntity.ok(outlines);
    }

    // =============================================
    // Update Operations (by Owner - Polymorphic)
    // =============================================

    /**
     * Update an existing proposal outline for SOLICITATION or PROJECT.
     *
     * <p>PUT /api/proposal-outlines/owner/{ownerType}/{ownerId}</p>
     *
     * @param ownerType the owner type (SOLICITATION or PROJECT)
     * @param ownerId owner ID
     * @param request updated outline data
     * @return HTTP 200 OK with updated outline
     * @throws ProposalOutlineLockedException if outline is locked
     */
    @PutMapping(value = "/owner/{ownerType}/{ownerId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<ProposalOutlineResponseDto> updateOutline(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @Valid @RequestBody UpdateProposalOutlineRequestDto request
    ) throws ProposalOutlineLockedException {
        outlineEditAuthorizer.requireCanEdit();
        Integer workspaceId = getWorkspaceIdFromContext();
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        Context context = ContextManager.getContext();
        String username = context.getUsername();

        ProposalOutlineResponseDto response = outlineService.updateOutline(type, ownerId, request, username, workspaceId);

        return ResponseEntity.ok(response);
    }

    // =============================================
    // Delete Operations (by Owner - Polymorphic)
    // =============================================

    /**
     * Delete a proposal outline for SOLICITATION or PROJECT.
     *
     * <p>DELETE /api/proposal-outlines/owner/{ownerType}/{ownerId}</p>
     *
     * @param ownerType the owner type (SOLICITATION or PROJECT)
     * @param ownerId owner ID
     * @param request optional delete options
     * @return HTTP 204 No Content
     * @throws OutlineNotFoundException if outline not found
     * @throws SQLException if database operation fails
     * @throws ProposalOutlineLockedException if outline is locked
     */
    @DeleteMapping("/owner/{ownerType}/{ownerId}")
    public ResponseEntity<Void> deleteOutline(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @RequestBody(required = false) DeleteOutlineRequestDto request
    ) throws SQLException, ProposalOutlineLockedException {
        outlineEditAuthorizer.requireCanEdit();
        Integer workspaceId = getWorkspaceIdFromContext();
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);

        outlineService.deleteOutline(type, ownerId, workspaceId, request);

        return ResponseEntity.noContent().build();
    }

    /** Update the status of an outline section, optionally cascading it. */
    @PatchMapping(value = "/owner/{ownerType}/{ownerId}/items/{itemId}/status",
                  produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Void> updateSectionStatus(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @PathVariable @Positive Integer itemId,
            @Valid @RequestBody UpdateSectionStatusRequestDto request) {
        Integer workspaceId = getWorkspaceIdFromContext();
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        outlineService.updateSectionStatus(type, ownerId, itemId, request.getStatus(), request.isCascade(), workspaceId);
        return ResponseEntity.noContent().build();
    }

    // =============================================
    // SSE Stream - Connect
    // =============================================

    /**
     * Create a new SSE stream for real-time outline updates.
     *
     * <p>GET /api/proposal-outlines/stream/connect</p>
     *
     * <p>{@code ?flowId=} selects the outline, which must belong to the current workspace.
     * With {@code ?runId=} the stream attaches to that run; otherwise to the flow.</p>
     *
     * @param flowId The flow ID of the outline
     * @param runId Optional run id
     * @param lastEventId Optional {@code Last-Event-ID} header for reconnect/replay
     * @param response HTTP servlet response for SSE headers
     * @return SseEmitter for event streaming
     */
    @GetMapping(value = "/stream/connect", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter createSseConnection(
            @RequestParam(required = false) String flowId,
            @RequestParam(required = false) String runId,
            @RequestHeader(value = "Last-Event-ID", required = false) String lastEventId,
            HttpServletResponse response
    ) {
        // Set SSE headers for proper streaming support
        response.setContentType(MediaType.TEXT_EVENT_STREAM_VALUE);
        response.setCharacterEncoding("UTF-8");

        Integer workspaceId = getWorkspaceIdFromContext();
        Context context = ContextManager.getContext();
        String username = context.getUsername();

        log.info("Starting SSE stream for userId: {}, workspace: {}, flowId: {}, runId: {}, lastEventId: {}",
                username, workspaceId, flowId, runId, lastEventId);

        // Only outlines of the current workspace may be streamed; a malformed flowId is rejected
        // as not found.
        outlineService.requireOutlineInWorkspace(parseOutlineIdOrReject(flowId), workspaceId);

        SsePrincipal principal = new SsePrincipal(username, workspaceId);
        return (runId != null && !runId.isBlank())
                ? sseService.connectToRun(flowId, parseRunIdOrReject(runId), lastEventId, principal)
                : sseService.connect(flowId, lastEventId, principal);
    }

    /**
     * Snapshot of a run of the outline's stream. GET /api/proposal-outlines/stream/snapshot
     */
    @GetMapping(value = "/stream/snapshot", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<OutlineRunSnapshotDto> getRunSnapshot(
            @RequestParam String flowId,
            @RequestParam String runId) {
        Integer workspaceId = getWorkspaceIdFromContext();
        String username = ContextManager.getContext().getUsername();

        outlineService.requireOutlineInWorkspace(parseOutlineIdOrReject(flowId), workspaceId);
        return ResponseEntity.ok(
                sseService.snapshot(flowId, parseRunIdOrReject(runId), new SsePrincipal(username, workspaceId)));
    }

    /** run id arrives from the client URL; a malformed value is rejected as not found. */
    private java.util.UUID parseRunIdOrReject(String runId) {
        try {
            return java.util.UUID.fromString(runId);
        } catch (IllegalArgumentException e) {
            throw new OutlineNotFoundException("Malformed run id: " + runId);
        }
    }

    /**
     * Reconnect to SSE stream for an outline. Resolves the outline's current run
     * ({@link ProposalOutlineSseService#currentRunOf(Integer)}), if any.
     *
     * <p>GET /api/proposal-outlines/owner/{ownerType}/{ownerId}/stream/reconnect</p>
     *
     * @param ownerType the owner type (SOLICITATION or PROJECT)
     * @param ownerId owner ID
     * @return HTTP 200 OK with connection info (flowId, runId, streamUrl), or HTTP 500 on error
     */
    @GetMapping("/owner/{ownerType}/{ownerId}/stream/reconnect")
    public ResponseEntity<SseConnectionResponse> reconnectToOutline(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId
    ) {
        try {
            Integer workspaceId = getWorkspaceIdFromContext();
            OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
            Context context = ContextManager.getContext();
            String username = context.getUsername();

            // Get current outline to find its flowId
            ProposalOutlineResponseDto outline =
                    outlineService.getOutlineByOwner(type, ownerId, workspaceId);
            String flowId = getFlowId(outline.getId());

            // Current run of the outline, if any
            String runId = sseService.currentRunOf(outline.getId())
                    .map(run -> run.runId().toString())
                    .orElse(null);

            log.info("Reconnecting to outline stream: ownerType={}, ownerId={}, flowId={}, runId={}",
                    ownerType, ownerId, flowId, runId);

            String streamUrl = "/api/proposal-outlines/stream/connect?flowId=" + flowId
                    + (runId == null ? "" : "&runId=" + runId);

            return ResponseEntity.ok(SseConnectionResponse.builder()
                    .connectionId(null)
                    .userId(username)
                    .flowId(flowId)
                    .runId(runId)
                    .streamUrl(streamUrl)
                    .build());

        } catch (Exception e) {
            log.error("Error reconnecting to outline stream for {}:{}: {}", ownerType, ownerId, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    // =============================================
    // Lock Operations (by Owner - Polymorphic)
    // =============================================

    /**
     * Get message history for an outline.
     *
     * <p>GET /api/proposal-outlines/owner/{ownerType}/{ownerId}/stream/history</p>
     *
     * @deprecated use the {@code Last-Event-ID} header on {@code GET /stream/connect?flowId=...} instead.
     * @param ownerType the owner type (SOLICITATION or PROJECT)
     * @param ownerId owner ID
     * @return HTTP 200 OK with list of message history entries, or HTTP 500 with an empty list on error
     */
    @Deprecated
    @GetMapping(value = "/owner/{ownerType}/{ownerId}/stream/history", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<List<SseMessageHistoryDto>> getMessageHistory(
            @PathVariable String ownerType,
            @PathVariable @NotNull @Positive Integer ownerId) {
        try {
            log.warn("Deprecated /stream/history endpoint called for ownerType={}, ownerId={}. Use Last-Event-ID header on /stream/connect instead.", ownerType, ownerId);
            Integer workspaceId = getWorkspaceIdFromContext();
            OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);

            // Get current outline to find its flowId (same pattern as reconnect)
            ProposalOutlineResponseDto outline = outlineService.getOutlineByOwner(type, ownerId, workspaceId);
            String flowId = getFlowId(outline.getId());

            List<SseMessageHistoryDto> messages = sseService.history(flowId);

            return ResponseEntity.ok(messages);
        } catch (Exception e) {
            log.error("Failed to fetch message history for {}:{}", ownerType, ownerId, e);
            // Return empty list on error
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(List.of());
        }
    }

    /**
     * Acquire an edit lock on an outline.
     *
     * <p>POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/lock</p>
     *
     * @param ownerType the owner type (SOLICITATION or PROJECT)
     * @param ownerId owner ID
     * @return HTTP 200 OK with lock-state response
     * @throws ProposalOutlineLockedException if the outline is locked
     */
    @PostMapping(value = "/owner/{ownerType}/{ownerId}/lock", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<ProposalOutlineLockStateDto> acquireLock(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId
    ) throws ProposalOutlineLockedException {
        outlineEditAuthorizer.requireCanEdit();
        Integer workspaceId = getWorkspaceIdFromContext();
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        Context context = ContextManager.getContext();
        String username = context.getUsername();

        TtlLockState lockState = lockService.acquireLock(type, ownerId, username, workspaceId);
        return ResponseEntity.ok(buildLockStateDto(lockState, username));
    }

    /**
     * Release the current user's edit lock on an outline.
     *
     * <p>POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/unlock</p>
     *
     * @param ownerType the owner type (SOLICITATION or PROJECT)
     * @param ownerId owner ID
     * @return HTTP 204 No Content
     * @throws ProposalOutlineLockedException if the lock cannot be released
     */
    @PostMapping(value = "/owner/{ownerType}/{ownerId}/unlock")
    public ResponseEntity<Void> releaseLock(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId
    ) throws ProposalOutlineLockedException {
        Integer workspaceId = getWorkspaceIdFromContext();
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        Context context = ContextManager.getContext();
        String username = context.getUsername();

        lockService.releaseLock(type, ownerId, username, workspaceId);
        return ResponseEntity.noContent().build();
    }

    /**
     * Renew the current user's edit lock.
     *
     * <p>POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/heartbeat</p>
     *
     * @param ownerType the owner type (SOLICITATION or PROJECT)
     * @param ownerId owner ID
     * @return HTTP 200 OK with lock-state response
     * @throws ProposalOutlineLockedException if the lock cannot be renewed
     */
    @PostMapping(value = "/owner/{ownerType}/{ownerId}/heartbeat", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<ProposalOutlineLockStateDto> heartbeat(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId
    ) throws ProposalOutlineLockedException {
        Integer workspaceId = getWorkspaceIdFromContext();
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        Context context = ContextManager.getContext();
        String username = context.getUsername();

        TtlLockState lockState = lockService.heartbeat(type, ownerId, username, workspaceId);
        return ResponseEntity.ok(buildLockStateDto(lockState, username));
    }

    private ProposalOutlineLockStateDto buildLockStateDto(TtlLockState lockState, String currentUsername) {
        long ttlMinutes = lockService.getConfiguredTtlMinutes();
        return ProposalOutlineLockStateDto.builder()
                .locked(lockState.isLocked())
                .lockedBy(lockState.getLockedBy())
                .lockedAt(lockState.getLockedAt())
                .lockedByCurrentUser(currentUsername.equals(lockState.getLockedBy()))
                .ttlMinutes(ttlMinutes)
                .expiresAt(lockState.getLockedAt() != null
                        ? lockState.getLockedAt().plusMinutes(ttlMinutes)
                        : null)
                .build();
    }

    // =============================================
    // Start-Writing Operations
    // =============================================

    /**
     * Start writing a section in the Document Editor.
     *
     * <p>POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/items/{itemId}/start-writing</p>
     *
     * <p>Sends the given outline item to the Document Editor for writing,
     * or all sections if {@code allSections} is true.</p>
     *
     * @param ownerType the owner type (SOLICITATION or PROJECT)
     * @param ownerId owner ID
     * @param itemId the triggering outline item ID
     * @param request request body with allSections flag, source and writers' notes mode
     * @return HTTP 201 Created with session result
     */
    @PostMapping(value = "/owner/{ownerType}/{ownerId}/items/{itemId}/start-writing",
                 produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<StartWritingResponseDto> startWriting(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @PathVariable @Positive Integer itemId,
            @Valid @RequestBody StartWritingRequestDto request
    ) {
        Integer workspaceId = getWorkspaceIdFromContext();
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);

        StartWritingResponseDto response = outlineService.startWriting(
                type, ownerId, itemId, request.isAllSections(), workspaceId, request.getSource(),
                request.getWritersNotesMode());

        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    /**
     * Combine all sections into one document.
     *
     * <p>POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/combine-documents</p>
     *
     * @param ownerType the owner type (SOLICITATION or PROJECT)
     * @param ownerId owner ID
     * @param request request body with existingDocumentAction, source and writers' notes mode
     * @return HTTP 201 Created with session result
     */
    @PostMapping(value = "/owner/{ownerType}/{ownerId}/combine-documents",
                 produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<CombineDocumentsResponseDto> combineDocuments(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @Valid @RequestBody CombineDocumentsRequestDto request)
            throws ProposalOutlineLockedException {

        Integer workspaceId = getWorkspaceIdFromContext();
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        Context context = ContextManager.getContext();

        CombineDocumentsCommand command = CombineDocumentsCommand.builder()
                .ownerType(type)
                .ownerId(ownerId)
                .existingDocumentAction(request.getExistingDocumentAction())
                .source(request.getSource())
                .writersNotesMode(request.getWritersNotesMode())
                .workspaceId(workspaceId)
                .username(context.getUsername())
                .build();

        CombineDocumentsResponseDto response = outlineService.combineIntoOneDocument(command);

        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    /**
     * Detach a document from an outline section.
     *
     * <p>POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/items/{itemId}/detach</p>
     *
     * @param ownerType the owner type (SOLICITATION or PROJECT)
     * @param ownerId owner ID
     * @param itemId the outline item ID
     * @param request optional request body
     * @return HTTP 200 OK with detach result
     */
    @PostMapping(value = "/owner/{ownerType}/{ownerId}/items/{itemId}/detach",
                 produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<DetachDocumentResponseDto> detachDocument(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @PathVariable @Positive Integer itemId,
            @RequestBody(required = false) DetachDocumentRequestDto request
    ) {
        Integer workspaceId = getWorkspaceIdFromContext();
        Context context = ContextManager.getContext();
        String username = context.getUsername();

        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        DetachDocumentResponseDto response = autoLinkService.detachDocument(
                type, ownerId, itemId, workspaceId, request, username);
        return ResponseEntity.ok(response);
    }

    /**
     * Get outline items linked to a specific document.
     *
     * <p>GET /api/proposal-outlines/owner/{ownerType}/{ownerId}/documents/{documentId}/linked-items</p>
     *
     * @param ownerType the owner type (SOLICITATION or PROJECT)
     * @param ownerId owner ID
     * @param documentId document ID
     * @return HTTP 200 OK with list of linked outline items
     */
    @GetMapping(value = "/owner/{ownerType}/{ownerId}/documents/{documentId}/linked-items",
                produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<List<LinkedOutlineItemDto>> getLinkedOutlineItems(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @PathVariable @Positive Integer documentId
    ) {
        Integer workspaceId = getWorkspaceIdFromContext();
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);

        List<LinkedOutlineItemDto> items = outlineService.getLinkedItems(type, ownerId, documentId, workspaceId);
        return ResponseEntity.ok(items);
    }

    /**
     * Bulk update outline item titles.
     *
     * <p>PUT /api/proposal-outlines/owner/{ownerType}/{ownerId}/items/batch-titles</p>
     *
     * @param ownerType the owner type (SOLICITATION or PROJECT)
     * @param ownerId owner ID
     * @param request batch update request with the title updates
     * @return HTTP 204 No Content
     */
    @PutMapping(value = "/owner/{ownerType}/{ownerId}/items/batch-titles",
                produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Void> batchUpdateTitles(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @Valid @RequestBody BatchUpdateTitlesRequestDto request
    ) {
        outlineEditAuthorizer.requireCanEdit();
        Integer workspaceId = getWorkspaceIdFromContext();
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        Context context = ContextManager.getContext();
        String username = context.getUsername();

        outlineService.batchUpdateItemTitles(type, ownerId, request.getUpdates(), workspaceId, username);

        return ResponseEntity.noContent().build();
    }

    /**
     * Sync headings of a document back to outline items.
     *
     * <p>PUT /api/proposal-outlines/owner/{ownerType}/{ownerId}/documents/{documentId}/sync-headings</p>
     *
     * @param ownerType the owner type (SOLICITATION or PROJECT)
     * @param ownerId owner ID
     * @param documentId document ID whose headings are synced
     * @param request sync headings request with headings list
     * @return HTTP 200 OK with sync result
     */
    @PutMapping(value = "/owner/{ownerType}/{ownerId}/documents/{documentId}/sync-headings",
                produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<SyncHeadingsResponseDto> syncHeadings(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @PathVariable @Positive Integer documentId,
            @Valid @RequestBody SyncHeadingsRequestDto request
    ) {
        Integer workspaceId = getWorkspaceIdFromContext();
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        Context context = ContextManager.getContext();
        String username = context.getUsername();

        SyncHeadingsResponseDto result = outlineService.syncHeadings(
                type, ownerId, documentId, request.getHeadings(), workspaceId, username);

        return ResponseEntity.ok(result);
    }

    /**
     * Attach an external .docx document at an outline item.
     *
     * <p>POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/items/{atOutlineItemId}/attach-document</p>
     *
     * @param ownerType the owner type (SOLICITATION or PROJECT)
     * @param ownerId owner ID
     * @param atOutlineItemId the outline item the document is attached at
     * @param file multipart .docx file
     * @param title optional custom title
     * @param childOutlineItemIds optional outline item IDs to assign to the new document
     * @param headingsIncludeSectionTitle whether the document's headings include the section title
     *                                    (defaults to {@code false})
     * @param source optional document editor source
     * @return HTTP 201 Created with the attach result
     * @throws IOException if the upload cannot be read
     */
    @PostMapping(value = "/owner/{ownerType}/{ownerId}/items/{atOutlineItemId}/attach-document",
                 consumes = MediaType.MULTIPART_FORM_DATA_VALUE,
                 produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<AttachDocumentResponseDto> attachDocumentFromDocx(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @PathVariable @Positive Integer atOutlineItemId,
            @RequestPart("file") MultipartFile file,
            @RequestParam(value = "title", required = false) String title,
            @RequestParam(value = "childOutlineItemIds", required = false) List<Integer> childOutlineItemIds,
            @RequestParam(value = "headingsIncludeSectionTitle", required = false, defaultValue = "false")
                    boolean headingsIncludeSectionTitle,
            @RequestParam(value = "source", required = false) DocumentEditorSourceEnum source
    ) throws IOException {
        Integer workspaceId = getWorkspaceIdFromContext();
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        Context context = ContextManager.getContext();
        String username = context.getUsername();

        // External uploads are virus-scanned before they are processed.
        virusScanService.scan(file);

        AttachDocumentCommand command = AttachDocumentCommand.builder()
                .ownerType(type)
                .ownerId(ownerId)
                .atOutlineItemId(atOutlineItemId)
                .title(title)
                .childOutlineItemIds(childOutlineItemIds)
                .headingsIncludeSectionTitle(headingsIncludeSectionTitle)
                .source(source)
                .workspaceId(workspaceId)
                .username(username)
                .build();

        AttachDocumentResponseDto result = outlineService.attachDocumentFromDocx(command, file);

        return ResponseEntity.status(HttpStatus.CREATED).body(result);
    }

    // =============================================
    // Export Operations
    // =============================================

    /**
     * Export a proposal outline to DOCX format.
     *
     * <p>POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/export</p>
     *
     * @param ownerType the owner type (SOLICITATION or PROJECT)
     * @param ownerId owner ID
     * @param templateId optional export template ID
     * @param response HTTP response for streaming the file download
     */
    @PostMapping("/owner/{ownerType}/{ownerId}/export")
    public void exportProposalOutline(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @RequestParam(required = false) Integer templateId,
            HttpServletResponse response) {

        Integer workspaceId = getWorkspaceIdFromContext();
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);

        log.info("Exporting outline for ownerType={}, ownerId={}, workspaceId={}, templateId={}", ownerType, ownerId, workspaceId, templateId);

        exportService.exportToDocx(type, ownerId, workspaceId, "Outline_Export", templateId, response);
    }

    /**
     * Get the workspace ID from the current context.
     *
     * @return workspace ID
     */
    private Integer getWorkspaceIdFromContext() {
        return ContextManager.getContext().getWorkspaceId();
    }

    /** LLM call initiator for the current user and workspace. */
    private static LlmCallInitiator currentInitiator() {
        Context context = ContextManager.getContext();
        return LlmCallInitiator.user(context.getWorkspaceId(), context.getUsername(),
                ActivityRequestSource.caller());
    }
}
