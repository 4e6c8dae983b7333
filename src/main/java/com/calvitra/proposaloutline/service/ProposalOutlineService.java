/*
 * The proposal outline of an owner (a proposal or a misc analysis): starting and restarting its AI
 * generation, creating it by hand, reading it (outline, section tree, source documents and their
 * paragraphs, dictionary), editing it (save, delete, section status, titles) and writing its
 * sections as documents (start writing, combine, attach a .docx, sync headings back).
 *
 * The outline row (proposal_outline) keeps the generated outline data, the section-to-document
 * mapping and the risks as JSON; its sections live as rows of proposal_outline_item in outline
 * order, with the per-section fields (page limit, evaluation factor, SOW requirements, compliance
 * notes, section id, rationale, document theme, covered point ids) in the item's notes JSON. The
 * sections shown to clients are always built from the item rows.
 *
 * AI generation runs in the staged pipeline: this service creates or resets the row, opens the
 * attempt's SSE run, hands stage 1 to the pipeline, and commits the pipeline's final result
 * (persistAndCompleteOutline) only while the attempt still owns the row.
 */
package com.calvitra.proposaloutline.service;

import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_DOCS;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DOCS;

import com.calvitra.common.ContextManager;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutline;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineDocument;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineItem;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.nextgen.assignee.dto.AssigneeDTO;
import com.calvitra.nextgen.assignee.repository.ProposalOutlineItemOwnerRepository;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.service.documenteditor.DocumentEditorService;
import com.calvitra.nextgen.util.DocumentEditorUtil;
import com.calvitra.paragraphs.ParagraphReader;
import com.calvitra.paragraphs.ParagraphSource;
import com.calvitra.proposaloutline.converter.OutlineStructureConverter;
import com.calvitra.proposaloutline.dictionary.OutlineDictionaryChoice;
import com.calvitra.proposaloutline.dictionary.OutlineDictionaryResolver;
import com.calvitra.proposaloutline.dto.AttachDocumentCommand;
import com.calvitra.proposaloutline.dto.AttachDocumentResponseDto;
import com.calvitra.proposaloutline.dto.BatchUpdateTitlesRequestDto;
import com.calvitra.proposaloutline.dto.CombineDocumentsCommand;
import com.calvitra.proposaloutline.dto.CombineDocumentsResponseDto;
import com.calvitra.proposaloutline.dto.CreateManualProposalOutlineRequestDto;
import com.calvitra.proposaloutline.dto.DeleteOutlineRequestDto;
import com.calvitra.proposaloutline.dto.ExistingDocumentAction;
import com.calvitra.proposaloutline.dto.FlatOutlineSectionDto;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.GenerateProposalOutlineRequestDto;
import com.calvitra.proposaloutline.dto.GenerateProposalOutlineResponseDto;
import com.calvitra.proposaloutline.dto.LinkedOutlineItemDto;
import com.calvitra.proposaloutline.dto.OutlineDictionaryDto;
import com.calvitra.proposaloutline.dto.OutlineDocumentParagraphDto;
import com.calvitra.proposaloutline.dto.ParagraphMetadata;
import com.calvitra.proposaloutline.dto.ProcessingStatus;
import com.calvitra.proposaloutline.dto.ProposalDocumentInfoDto;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.dto.ProposalOutlineItemTreeDto;
import com.calvitra.proposaloutline.dto.ProposalOutlineItemsResponseDto;
import com.calvitra.proposaloutline.dto.ProposalOutlineResponseDto;
import com.calvitra.proposaloutline.dto.ResumeProposalOutlineRequestDto;
import com.calvitra.proposaloutline.dto.RiskAmbiguityDto;
import com.calvitra.proposaloutline.dto.SectionWritersNotes;
import com.calvitra.proposaloutline.dto.StartWritingResponseDto;
import com.calvitra.proposaloutline.dto.SyncHeadingsRequestDto;
import com.calvitra.proposaloutline.dto.SyncHeadingsResponseDto;
import com.calvitra.proposaloutline.dto.UpdateProposalOutlineRequestDto;
import com.calvitra.proposaloutline.dto.WritersNotesMode;
import com.calvitra.proposaloutline.exception.OutlineConflictException;
import com.calvitra.proposaloutline.exception.OutlineErrorCode;
import com.calvitra.proposaloutline.exception.OutlineFailure;
import com.calvitra.proposaloutline.exception.OutlineFailureClassifier;
import com.calvitra.proposaloutline.exception.OutlineNotFoundException;
import com.calvitra.proposaloutline.exception.ProposalOutlineLockedException;
import com.calvitra.proposaloutline.helper.OutlineParagraphTableCells;
import com.calvitra.proposaloutline.owner.OutlineOwner;
import com.calvitra.proposaloutline.owner.OutlineOwnerResolverRegistry;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;
import com.calvitra.proposaloutline.repository.OutlineRunRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineClarificationRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineDocumentRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineItemRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineItemRequirementRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineRequirementRepository;
import com.calvitra.proposaloutline.source.ConvertedOutlineSource;
import com.calvitra.proposaloutline.source.OutlineSourceAdmission;
import com.calvitra.proposaloutline.strategy.GenerationResult;
import com.calvitra.proposaloutline.strategy.ProposalOutlineCreationStrategy.CreateOutlineContext;
import com.calvitra.proposaloutline.strategy.ProposalOutlineStrategyFactory;
import com.calvitra.sse.api.RunReference;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.JSONB;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
public class ProposalOutlineService {

    /** Per-section fields kept in an item's notes JSON. */
    private static final String PAGE_LIMIT = "pageLimit";
    private static final String EVALUATION_FACTOR = "evaluationFactor";
    private static final String SOW_REQUIREMENTS = "sowRequirements";
    private static final String COMPLIANCE_NOTES = "complianceNotes";
    private static final String SECTION_ID = "sectionId";
    private static final String RATIONALE = "rationale";
    private static final String DOCUMENT_THEME = "documentTheme";
    /**
     * Covered point ids are kept as one comma-joined string by notesOf and split again by
     * toSections. So [R1, R2] is stored as "R1,R2", and an empty list is stored as "" and read
     * back as an empty list.
     */
    private static final String COVERED_POINT_IDS = "coveredPointIds";

    /**
     * Payload of the COMPLETED event, which persistAndCompleteOutline sends only after its
     * transaction has committed.
     */
    private static final String COMPLETED_MESSAGE = "Outline generated";
    /**
     * Appended to the owner's name for documents that stand for the whole outline, giving titles
     * such as "<owner name> - Outline".
     */
    private static final String COMBINED_TITLE_SUFFIX = " - Outline";

    @Autowired private DSLContext dslContext;
    @Autowired private ObjectMapper objectMapper;
    /**
     * Used for the programmatic transactions of generate, regenerate, resume and persist. Only the
     * claim and commit steps run inside a transaction; the SSE notifier setup and the pipeline
     * hand-off happen after execute() returns.
     */
    @Autowired @Lazy private TransactionTemplate transactionTemplate;
    @Autowired private ProposalOutlineRepository outlineRepository;
    @Autowired private ProposalOutlineItemRepository itemRepository;
    @Autowired private ProposalOutlineDocumentRepository documentRepository;
    @Autowired private ProposalOutlineRequirementRepository requirementRepository;
    @Autowired private ProposalOutlineItemRequirementRepository itemRequirementRepository;
    @Autowired private ProposalOutlineClarificationRepository clarificationRepository;
    @Autowired private OutlineRunRepository runRepository;
    @Autowired private OutlineOwnerResolverRegistry ownerResolverRegistry;
    @Autowired private OutlineSourceAdmission sourceAdmission;
    @Autowired private OutlineStructureConverter structureConverter;
    @Autowired private OutlineDictionaryResolver dictionaryResolver;
    @Autowired private NextgenDocumentRepository nextgenDocumentRepository;
    @Autowired private NextGenDocumentVersionRepository versionRepository;
    @Autowired private ProposalOutlineItemOwnerRepository itemOwnerRepository;
    @Autowired private OutlineDocumentEditors documentEditors;
    @Autowired @Lazy private ProposalOutlineSseService sseService;
    @Autowired @Lazy private OutlineAttemptResolver attemptResolver;
    @Autowired @Lazy private StagedOutlinePipelineService stagedPipelineService;
    @Autowired @Lazy private StagedOutlineResponseEnricher responseEnricher;
    @Autowired @Lazy private OutlineAutoLinkService autoLinkService;
    @Autowired @Lazy private OutlineRequirementChangeService requirementChangeService;
    @Autowired @Lazy private OutlineWritersNotesResolver writersNotesResolver;
    @Autowired @Lazy private ProposalOutlineLockService lockService;
    @Autowired @Lazy private ProposalDocumentStreamingService streamingService;
    @Autowired @Lazy private ProposalOutlineStrategyFactory strategyFactory;
    @Autowired @Lazy private OutlineRequirementLinkService linkService;
    @Autowired @Lazy private OutlineRunRecorder runRecorder;
    @Autowired @Lazy private ParagraphReader paragraphReader;
    /**
     * Runs the single-pass generation of a resumed outline, so resumeProposalOutline can return
     * before any model call is made.
     */
    @Autowired @Lazy @Qualifier("outlineGenerationExecutor") private ExecutorService generationExecutor;

    // =====================================================================
    // Covered point ids
    // =====================================================================

    /**
     * Splits a comma-separated covered point id list: each piece stripped, empty pieces dropped,
     * so " R1, R2,,R3 " gives [R1, R2, R3]; null or blank gives an empty list.
     */
    public static List<String> splitCoveredPointIds(String csv) {
        // Null and blank input both return an immutable empty list. A non-blank string of only
        // commas, such as ",,", also ends up empty after filtering.
        if (csv == null || csv.isBlank()) {
            return List.of();
        }
        return Arrays.stream(csv.split(","))
                .map(String::strip)
                .filter(id -> !id.isEmpty())
                .toList();
    }

    // =====================================================================
    // Source admission
    // =====================================================================

    /** Checks the owner and admits the sources selected for a new generation. */
    public void admitSources(String ownerType, Integer ownerId, List<Integer> documentIds, Integer workspaceId) {
        // The resolved owner is discarded; the call only checks the owner. The owner type string
        // is parsed twice, once here and once on the next line.
        ownerResolverRegistry.resolve(OutlineOwnerType.fromString(ownerType), ownerId, workspaceId);
        // Every selected id must be linked to this owner through its link table. A null or empty
        // list passes this check unchanged.
        requireOwnerDocuments(OutlineOwnerType.fromString(ownerType), ownerId, documentIds);
        sourceAdmission.admit(documentIds);
    }

    /** Checks the owner and admits the sources selected for a regeneration. */
    public void admitRegeneratedSources(String ownerType, Integer ownerId, List<Integer> documentIds,
                                        Integer workspaceId) {
        // A regeneration admits its sources exactly like a new generation.
        admitSources(ownerType, ownerId, documentIds, workspaceId);
    }

    /** Checks that the resent sources and the outline's attached sources can still be read. */
    public void admitResumedSources(String ownerType, Integer ownerId, List<Integer> documentIds, Integer workspaceId) {
        // Fails with OutlineNotFoundException when the owner has no outline in this workspace,
        // before any source is checked.
        ProposalOutline outline = requireOutline(OutlineOwnerType.fromString(ownerType), ownerId, workspaceId);
        // Null is turned into an empty list, so a resume without resent documents still checks the
        // outline's attached sources.
        sourceAdmission.requireReadableForResume(outline.getId(), workspaceId,
                documentIds == null ? List.of() : documentIds);
    }

    // =====================================================================
    // Generation
    // =====================================================================

    /**
     * Starts the AI generation of a new outline: creates the row as PENDING under a fresh attempt
     * and hands stage 1 (classification) to the staged pipeline.
     *
     * @throws OutlineConflictException OUTLINE_EXISTS when the owner already has an outline
     */
    public GenerateProposalOutlineResponseDto generateProposalOutline(GenerateProposalOutlineRequestDto request,
                                                                      LlmCallInitiator initiator,
                                                                      BiConsumer<ProposalOutlineEventType, String> notify) {
        // The owner is resolved outside the transaction, so an unknown owner fails before any row
        // is read.
        OutlineOwner owner = ownerResolverRegistry.resolve(
                OutlineOwnerType.fromString(request.getOwnerType()), request.getOwnerId(), initiator.workspaceId());
        // An existing row in an in-flight status gives GENERATION_IN_PROGRESS; any other existing
        // row gives OUTLINE_EXISTS. A thrown exception rolls the transaction back, so no row is
        // created.
        Started started = transactionTemplate.execute(tx -> {
            Optional<ProposalOutline> existing =
                    outlineRepository.lockByOwner(owner.typeAsString(), owner.id(), owner.workspaceId());
            if (existing.isPresent()) {
                throw new OutlineConflictException(isInFlight(existing.get())
                        ? OutlineErrorCode.GENERATION_IN_PROGRESS : OutlineErrorCode.OUTLINE_EXISTS);
            }
            ProposalOutline outline = new ProposalOutline();
            outline.setOwnerType(owner.typeAsString());
            outline.setOwnerId(owner.id());
            outline.setWorkspaceId(owner.workspaceId());
            outline.setProcessingStatus(ProcessingStatus.PENDING.toDbString());
            outline.setCreatedBy(initiator.username());
            // The requirement reference counter starts at 1, as it does for manual outlines.
            outline.setNextRequirementRef(1);
            outlineRepository.create(outline);
            // The attempt is claimed inside the same transaction. If assignCurrentAttempt updates
            // no row, the CONCURRENT_GENERATION_CONFLICT exception also rolls back the row created
            // just above.
            return claimAttempt(outline);
        });
        // Dispatch happens after execute() has committed, so the pipeline starts against a stored
        // PENDING row that already names this attempt.
        return dispatchGeneration(owner, request.getDocumentIds(), started, initiator, notify,
                "Outline generation started");
    }

    /**
     * Regenerates the owner's outline from the given documents: the row is reset to PENDING under
     * a fresh attempt and goes through the staged pipeline again; its sections are replaced when
     * the new outline completes.
     *
     * @throws ProposalOutlineLockedException when another user holds the outline's edit lock
     */
    public GenerateProposalOutlineResponseDto regenerateProposalOutline(GenerateProposalOutlineRequestDto request,
                                                                        LlmCallInitiator initiator,
                                                                        BiConsumer<ProposalOutlineEventType, String> notify)
            throws ProposalOutlineLockedException {
        OutlineOwnerType type = OutlineOwnerType.fromString(request.getOwnerType());
        OutlineOwner owner = ownerResolverRegistry.resolve(type, request.getOwnerId(), initiator.workspaceId());
        // The edit-lock check runs before the transaction and outside it; a live lock held by
        // another user stops the regeneration before any row is touched.
        lockService.requireNotLockedByOther(type, owner.id(), initiator.username(), owner.workspaceId());
        Started started = transactionTemplate.execute(tx -> {
            ProposalOutline outline = outlineRepository.lockByOwner(owner.typeAsString(), owner.id(), owner.workspaceId())
                    .orElseThrow(() -> new OutlineNotFoundException(
                            "No outline for " + owner.typeAsString() + " " + owner.id()));
            // A row whose generation is still running cannot be reset under it.
            if (isInFlight(outline)) {
                throw new OutlineConflictException(OutlineErrorCode.GENERATION_IN_PROGRESS);
            }
            // The gate rounds and extraction of the previous outline do not carry over.
            clarificationRepository.deleteByOutlineId(outline.getId(), owner.workspaceId());
            // Existing sections are not touched here; persistAndCompleteOutline replaces them only
            // when the new outline commits. The returned row supplies createdDate and createdBy
            // for the response.
            ProposalOutline reset = outlineRepository.resetFailedOutlineForRetry(outline.getId(),
                    ProcessingStatus.PENDING.toDbString(), initiator.username(), owner.workspaceId());
            return claimAttempt(reset);
        });
        return dispatchGeneration(owner, request.getDocumentIds(), started, initiator, notify,
                "Outline regeneration started");
    }

    /**
     * Resumes an outline parked awaiting clarification: the parked attempt continues with a
     * single-pass AI generation over the given documents (or the outline's attached documents when
     * none are given).
     *
     * @throws OutlineConflictException NOT_AWAITING_CLARIFICATION when the outline is not parked
     */
    public GenerateProposalOutlineResponseDto resumeProposalOutline(String ownerType, Integer ownerId,
                                                                    ResumeProposalOutlineRequestDto request,
                                                                    LlmCallInitiator initiator) {
        Integer workspaceId = initiator.workspaceId();
        OutlineOwner owner = ownerResolverRegistry.resolve(OutlineOwnerType.fromString(ownerType), ownerId, workspaceId);
        ProposalOutline outline = transactionTemplate.execute(tx -> {
            ProposalOutline locked = outlineRepository.lockByOwner(owner.typeAsString(), owner.id(), workspaceId)
                    .orElseThrow(() -> new OutlineNotFoundException("No outline for " + ownerType + " " + ownerId));
            // Two checks guard the resume. The status read must be AWAITING_CLARIFICATION, and the
            // conditional switch to IN_PROGRESS must change a row. If a concurrent resume already
            // moved the status, the update returns 0 and this caller gets
            // NOT_AWAITING_CLARIFICATION.
            if (!ProcessingStatus.AWAITING_CLARIFICATION.toDbString().equals(locked.getProcessingStatus())
                    || outlineRepository.updateStatusIfCurrent(locked.getId(),
                            ProcessingStatus.AWAITING_CLARIFICATION.toDbString(),
                            ProcessingStatus.IN_PROGRESS.toDbString()) == 0) {
                throw new OutlineConflictException(OutlineErrorCode.NOT_AWAITING_CLARIFICATION);
            }
            return locked;
        });
        Integer outlineId = outline.getId();
        // Resent documents are used only when the list is non-empty. Otherwise the ids of the
        // outline's document rows are used, so an empty request resumes over the sources of the
        // parked attempt.
        List<Integer> documentIds = request != null && request.getDocumentIds() != null
                && !request.getDocumentIds().isEmpty()
                ? request.getDocumentIds()
                : documentRepository.findByOutlineId(outlineId, workspaceId).stream()
                        .map(ProposalOutlineDocument::getNextgenDocumentId).toList();
        // No new attempt is claimed. The resumed work continues under the outline's current
        // attempt, so the ownership checks in persistAndCompleteOutline and failIfOwned still
        // match it.
        OutlineExecutionContext continuing = attemptResolver.continuing(outlineId, workspaceId, initiator);
        // A new run segment is recorded with the RESUME trigger under the same attempt run id, so
        // this pass is tracked apart from the earlier stages.
        OutlineExecutionContext execution = continuing.recordingInto(runRecorder.begin(outlineId, workspaceId,
                OutlineRunRecorder.Trigger.RESUME, continuing.attemptRunId(), initiator));
        // Fire-and-forget: the response goes out with IN_PROGRESS while the pass still runs. Its
        // outcome reaches clients only through the notifier's events.
        generationExecutor.submit(() -> runSinglePass(owner, documentIds, execution));
        return GenerateProposalOutlineResponseDto.builder()
                .outlineId(outlineId)
                .runId(execution.attemptRunId().toString())
                .ownerType(owner.typeAsString())
                .ownerId(owner.id())
                .status(ProcessingStatus.IN_PROGRESS)
                .createdDate(outline.getCreatedDate())
                .createdBy(outline.getCreatedBy())
                .message("Outline generation resumed")
                .build();
    }

    /** Single-pass AI generation for a resumed outline, on the generation executor. */
    private void runSinglePass(OutlineOwner owner, List<Integer> documentIds, OutlineExecutionContext execution) {
        Integer outlineId = execution.outlineId();
        try {
            // The pass gets the outline id and the resumed run segment; the remaining context
            // slots are left null or empty.
            CreateOutlineContext context = new CreateOutlineContext(owner, documentIds, null, null, null,
                    List.of(), outlineId, null, null, execution.runSegment());
            GenerationResult result = strategyFactory.getAIStrategy().createOutline(context, execution.notifier());
            // When the attempt has lost the row, nothing is saved and no COMPLETED run outcome is
            // recorded. That pass ends quietly.
            if (persistAndCompleteOutline(result, owner, execution,
                    () -> linkService.rebuildLinks(outlineId, owner.workspaceId(), execution.runSegment()))) {
                runRecorder.finish(execution.runSegment(), OutlineRunRecorder.Outcome.COMPLETED, null, null);
            }
        } catch (Exception e) {
            // This catch also receives exceptions thrown by persistAndCompleteOutline, including
            // those from the link rebuild. The error code and user message come from the
            // classifier.
            OutlineFailure failure = OutlineFailureClassifier.classify(e);
            log.error("Resumed outline generation failed for outlineId={} classified as {}",
                    outlineId, failure.errorCode(), e);
            // The row is failed only while this attempt still owns it. The FAILED event and the
            // FAILED run outcome follow only when a row was changed, so a superseded attempt
            // publishes nothing.
            if (outlineRepository.failIfOwned(outlineId, owner.workspaceId(), execution.attemptRunId(),
                    failure.errorCode().name(), failure.userMessage()) > 0) {
                execution.notifier().accept(ProposalOutlineEventType.FAILED, failedPayload(failure));
                runRecorder.finish(execution.runSegment(), OutlineRunRecorder.Outcome.FAILED, null,
                        failure.errorCode().name());
            }
        }
    }

    /** The row and attempt of a generation that has just been claimed. */
    private record Started(ProposalOutline outline, RunReference run) {
    }

    /** Opens a fresh SSE run for the outline and records it as the row's current attempt. */
    private Started claimAttempt(ProposalOutline outline) {
        // The SSE run is opened first because its run id is what gets stored as the row's current
        // attempt.
        RunReference run = sseService.startAttempt(outline.getId(), outline.getWorkspaceId());
        // Zero updated rows means the row could not be given this attempt; the resulting conflict
        // exception aborts the caller's transaction.
        if (outlineRepository.assignCurrentAttempt(outline.getId(), outline.getWorkspaceId(), run.runId()) == 0) {
            throw new OutlineConflictException(OutlineErrorCode.CONCURRENT_GENERATION_CONFLICT);
        }
        return new Started(outline, run);
    }

    private GenerateProposalOutlineResponseDto dispatchGeneration(OutlineOwner owner, List<Integer> documentIds,
                                                                  Started started, LlmCallInitiator initiator,
                                                                  BiConsumer<ProposalOutlineEventType, String> notify,
                                                                  String message) {
        ProposalOutline outline = started.outline();
        BiConsumer<ProposalOutlineEventType, String> attemptNotifier = sseService.notifierFor(started.run());
        // With a caller callback, every event goes to the attempt's SSE stream first and then to
        // the callback. Without one, only the SSE stream gets events.
        BiConsumer<ProposalOutlineEventType, String> publishing = notify == null ? attemptNotifier
                : (type, text) -> {
                    attemptNotifier.accept(type, text);
                    notify.accept(type, text);
                };
        // heartbeating wraps the context; the pipeline receives that wrapper rather than the bare
        // context.
        OutlineExecutionContext execution = attemptResolver.heartbeating(OutlineExecutionContext.of(
                outline.getId(), outline.getWorkspaceId(), started.run(), publishing, initiator));
        // Stage 1 starts asynchronously, so the response reports PENDING even when the pipeline
        // has already begun.
        stagedPipelineService.startStage1Async(owner, documentIds, execution);
        return GenerateProposalOutlineResponseDto.builder()
                .outlineId(outline.getId())
                .runId(started.run().runId().toString())
                .ownerType(owner.typeAsString())
                .ownerId(owner.id())
                .status(ProcessingStatus.PENDING)
                .createdDate(outline.getCreatedDate())
                .createdBy(outline.getCreatedBy())
                .message(message)
                .build();
    }

    /**
     * Commits a generated outline: replaces the outline's sections with the generated ones,
     * writes the outline data, document mapping and risks with the COMPLETED status, and rebuilds
     * the section-requirement links, all in one transaction and only while the attempt still owns
     * the row. The COMPLETED event goes out after the commit.
     *
     * @return false when another attempt took the outline over (nothing is written)
     */
    public boolean persistAndCompleteOutline(GenerationResult result, OutlineOwner owner,
                                             OutlineExecutionContext execution, Runnable linkRebuild) {
        Integer outlineId = execution.outlineId();
        Integer workspaceId = execution.workspaceId();
        // Sent before the ownership check, so this event goes out even for an attempt that then
        // turns out to have lost the row.
        execution.notifier().accept(ProposalOutlineEventType.SAVING_RESULTS, "Saving your outline");
        Boolean committed = transactionTemplate.execute(tx -> {
            // An attempt that no longer owns the row writes nothing and returns false; this is the
            // guard against a late pipeline overwriting a newer one.
            if (!outlineRepository.lockAndVerifyOwned(outlineId, workspaceId, execution.attemptRunId())) {
                return false;
            }
            // A result without a structure is stored as an empty structure, so every existing
            // section is deleted and none is inserted.
            FlatOutlineStructureDto structure = result.outlineStructure() == null
                    ? new FlatOutlineStructureDto() : result.outlineStructure();
            // Items are replaced before the status update, in the same transaction. If
            // completeIfOwned then changes no row, setRollbackOnly undoes the item replacement
            // too.
            replaceItems(outlineId, workspaceId, owner, sectionsOf(structure));
            if (outlineRepository.completeIfOwned(outlineId, workspaceId, execution.attemptRunId(),
                    toJsonb(structure), toJsonb(result.documentMapping()),
                    toJsonb(result.risksAndAmbiguities())) == 0) {
                tx.setRollbackOnly();
                return false;
            }
            // The link rebuild runs inside the transaction, so its writes commit or roll back with
            // the outline. An exception from it rolls everything back and reaches the caller.
            if (linkRebuild != null) {
                linkRebuild.run();
            }
            return true;
        });
        // A null result from execute() counts as not committed, the same as false.
        if (!Boolean.TRUE.equals(committed)) {
            return false;
        }
        execution.notifier().accept(ProposalOutlineEventType.COMPLETED, COMPLETED_MESSAGE);
        log.info("Outline {} completed for {} {}", outlineId, owner.typeAsString(), owner.id());
        return true;
    }

    /**
     * Creates a manual outline (no AI): the given structure, COMPLETED at once.
     *
     * @throws OutlineConflictException OUTLINE_EXISTS when the owner already has an outline
     */
    @Transactional
    public GenerateProposalOutlineResponseDto createManualProposalOutline(CreateManualProposalOutlineRequestDto request,
                                                                          Integer workspaceId) {
        OutlineOwner owner = ownerResolverRegistry.resolve(
                OutlineOwnerType.fromString(request.getOwnerType()), request.getOwnerId(), workspaceId);
        // The existing-row check and the insert share this method's transaction; any existing row,
        // whatever its status, gives OUTLINE_EXISTS.
        if (outlineRepository.lockByOwner(owner.typeAsString(), owner.id(), workspaceId).isPresent()) {
            throw new OutlineConflictException(OutlineErrorCode.OUTLINE_EXISTS);
        }
        // The creator comes from the request context rather than a parameter, so the call needs a
        // context that carries a username.
        String username = ContextManager.getContext().getUsername();
        // A request without outline data gets an empty, mutable section list, so the manual
        // outline starts with no sections.
        GenerationResult result = GenerationResult.forManual(request.getOutlineData() == null
                ? FlatOutlineStructureDto.builder().sections(new ArrayList<>()).build() : request.getOutlineData());
        ProposalOutline outline = new ProposalOutline();
        outline.setOwnerType(owner.typeAsString());
        outline.setOwnerId(owner.id());
        outline.setWorkspaceId(workspaceId);
        outline.setProcessingStatus(ProcessingStatus.COMPLETED.toDbString());
        outline.setCreatedBy(username);
        outline.setNextRequirementRef(1);
        outline.setOutlineData(toJsonb(result.outlineStructure()));
        outline.setSectionMapping(toJsonb(result.documentMapping()));
        outline.setRisksAndAmbiguities(toJsonb(result.risksAndAmbiguities()));
        // The outline row is written first, because replaceItems needs its id for the item rows.
        outlineRepository.create(outline);
        replaceItems(outline.getId(), workspaceId, owner, sectionsOf(result.outlineStructure()));
        return GenerateProposalOutlineResponseDto.builder()
                .outlineId(outline.getId())
                .ownerType(owner.typeAsString())
                .ownerId(owner.id())
                .status(ProcessingStatus.COMPLETED)
                .createdDate(outline.getCreatedDate())
                .createdBy(username)
                .message("Manual outline created")
                .build();
    }

    // =====================================================================
    // Reads
    // =====================================================================

    /** The owner's outline with its sections and, for staged outlines, its extraction state. */
    public ProposalOutlineResponseDto getOutlineByOwner(OutlineOwnerType ownerType, Integer ownerId, Integer workspaceId) {
        // The full read adds the dictionary, the current run id and the staged enrichment to the
        // base response.
        return toResponse(requireOutline(ownerType, ownerId, workspaceId));
    }

    /** Every outline of the workspace, without staged extraction state. */
    public List<ProposalOutlineResponseDto> listOutlinesByWorkspace(Integer workspaceId) {
        // Each outline costs one item query and one owner-name query, and the dictionary and
        // staged enrichment are left out.
        return outlineRepository.findByWorkspaceId(workspaceId).stream()
                .map(outline -> baseResponse(outline, itemRepository.findByProposalOutlineId(outline.getId(), workspaceId))
                        .ownerName(ownerName(OutlineOwnerType.fromString(outline.getOwnerType()), outline.getOwnerId()))
                        .build())
                .toList();
    }

    /** Fails with {@link OutlineNotFoundException} unless the outline is in the workspace. */
    public void requireOutlineInWorkspace(Integer outlineId, Integer workspaceId) {
        // Used as a scope check only; the row found is discarded.
        if (outlineRepository.findById(outlineId, workspaceId).isEmpty()) {
            throw new OutlineNotFoundException("No outline " + outlineId + " in this workspace");
        }
    }

    /** The outline's sections as a tree, with linked document names and assignees. */
    public ProposalOutlineItemsResponseDto getOutlineItemsTree(OutlineOwnerType ownerType, Integer ownerId,
                                                               Integer workspaceId) throws SQLException {
        ProposalOutline outline = requireOutline(ownerType, ownerId, workspaceId);
        List<ProposalOutlineItem> items = itemRepository.findByProposalOutlineId(outline.getId(), workspaceId);
        Map<Integer, String> names = documentNames(items);
        // Assignees for all items are read in one call keyed by item id. An empty outline skips
        // the call.
        Map<Integer, List<AssigneeDTO>> assignees = items.isEmpty() ? Map.of()
                : itemOwnerRepository.getOwnersByEntityIds(items.stream().map(ProposalOutlineItem::getId).toList());
        // Insertion order follows the repository's item order, which is also the order children
        // are attached in below.
        Map<Integer, ProposalOutlineItemTreeDto> nodes = new LinkedHashMap<>();
        for (ProposalOutlineItem item : items) {
            nodes.put(item.getId(), ProposalOutlineItemTreeDto.builder()
                    .id(item.getId())
                    .parentId(item.getParentId())
                    .title(item.getTitle())
                    .level(item.getLevel())
                    .orderIndex(item.getOrderIndex())
                    .sectionStatus(item.getSectionStatus())
                    .nextgenDocumentId(item.getNextgenDocumentId())
                    .nextgenFileName(item.getNextgenDocumentId() == null ? null : names.get(item.getNextgenDocumentId()))
                    .assignees(new ArrayList<>(assignees.getOrDefault(item.getId(), List.of())))
                    .build());
        }
        List<ProposalOutlineItemTreeDto> roots = new ArrayList<>();
        // All nodes exist before any linking, so a child listed before its parent is still
        // attached. A node whose parent id is null or not in this outline becomes a root and stays
        // visible.
        for (ProposalOutlineItemTreeDto node : nodes.values()) {
            ProposalOutlineItemTreeDto parent = node.getParentId() == null ? null : nodes.get(node.getParentId());
            if (parent == null) {
                roots.add(node);
            } else {
                parent.getChildren().add(node);
            }
        }
        return ProposalOutlineItemsResponseDto.builder()
                .outlineId(outline.getId())
                .ownerType(outline.getOwnerType())
                .ownerId(outline.getOwnerId())
                .items(roots)
                .build();
    }

    /** The owner's documents (the ones an outline can be generated from). */
    public List<ProposalDocumentInfoDto> getDocumentsForOwner(OutlineOwnerType ownerType, Integer ownerId,
                                                              Integer workspaceId) {
        // The owner check runs first; its result is not used.
        ownerResolverRegistry.resolve(ownerType, ownerId, workspaceId);
        // The ids of documents already attached to the owner's outline in this workspace. An owner
        // without an outline has none, so every usedInOutline flag is false.
        Set<Integer> used = outlineRepository.findByOwner(ownerType.name(), ownerId)
                .filter(outline -> workspaceId.equals(outline.getWorkspaceId()))
                .map(outline -> documentRepository.findByOutlineId(outline.getId(), workspaceId).stream()
                        .map(ProposalOutlineDocument::getNextgenDocumentId)
                        .collect(Collectors.toSet()))
                .orElse(Set.of());
        Link link = linkOf(ownerType);
        // Size is the byte length of the stored content, computed in SQL, so content is not
        // loaded. The name-then-id order keeps the list stable when names repeat.
        return dslContext.select(NEXTGEN_DOCUMENT.ID, NEXTGEN_DOCUMENT.NAME, NEXTGEN_DOCUMENT.FILE_TYPE,
                        DSL.field("octet_length({0})", Integer.class, NEXTGEN_DOCUMENT.CONTENT), NEXTGEN_DOCUMENT.CREATION_DATE,
                        NEXTGEN_DOCUMENT.CREATED_BY)
                .from(link.table())
                .join(NEXTGEN_DOCUMENT).on(NEXTGEN_DOCUMENT.ID.eq(link.documentId()))
                .where(link.ownerId().eq(ownerId))
                .orderBy(NEXTGEN_DOCUMENT.NAME, NEXTGEN_DOCUMENT.ID)
                .fetch(r -> ProposalDocumentInfoDto.builder()
                        .id(r.value1())
                        .name(r.value2())
                        .fileType(r.value3())
                        .size(r.value4() == null ? null : r.value4().longValue())
                        .uploadedDate(r.value5() == null ? null : r.value5().atZone(java.time.ZoneId.systemDefault()).toOffsetDateTime())
                        .uploadedBy(r.value6())
                        .usedInOutline(used.contains(r.value1()))
                        .build());
    }

    /**
     * The paragraphs of one of the owner's documents, with page, heading, section number and table
     * placement where known.
     */
    public List<OutlineDocumentParagraphDto> getDocumentParagraphs(OutlineOwnerType ownerType, Integer ownerId,
                                                                   Integer documentId, Integer workspaceId) {
        ownerResolverRegistry.resolve(ownerType, ownerId, workspaceId);
        // The document must belong to the owner, or OutlineNotFoundException is thrown before any
        // content is read.
        requireOwnerDocuments(ownerType, ownerId, List.of(documentId));
        if (streamingService.requiresConversion(documentId)) {
            // Documents that need conversion are read through their converted records. These carry
            // no heading, and their level is 0.
            ConvertedOutlineSource source = sourceAdmission.readForCoverage(documentId);
            return source.records().stream()
                    .map(record -> new OutlineDocumentParagraphDto(record.ordinal(), record.pageNumber(),
                            record.text(), null, 0, record.sectionRef()))
                    .toList();
        }
        OutlineParagraphTableCells cells = new OutlineParagraphTableCells();
        paragraphReader.from(ParagraphSource.NEXTGEN_DOCUMENT)
                .forParent(documentId)
                .withRawStats()
                .inDocumentOrder()
                .forEachParagraph(paragraph -> {
                    // Blank paragraphs are still passed on with no row, so the table-cell tracker
                    // sees every paragraph in order. The result lists only the rows it keeps.
                    if (paragraph.isBlank()) {
                        cells.accept(paragraph, null);
                        return;
                    }
                    // Without raw stats the paragraph keeps its text but has no page, heading,
                    // level (0) or section number.
                    ParagraphMetadata meta = paragraph.rawStats() == null ? null
                            : streamingService.extractParagraphMetadata(paragraph.rawStats(), paragraph.index());
                    cells.accept(paragraph, new OutlineDocumentParagraphDto(paragraph.index(),
                            meta == null ? null : meta.pageNumber(), paragraph.text(),
                            meta == null ? null : meta.heading(), meta == null ? 0 : meta.level(),
                            meta == null ? null : meta.sectionNumber(), paragraph.position(), null));
                });
        return cells.listedParagraphs();
    }

    /** The dictionary the outline uses: its saved choice resolved against the workspace. */
    public OutlineDictionaryDto getOutlineDictionary(OutlineOwnerType ownerType, Integer ownerId, Integer workspaceId) {
        return dictionaryResolver.resolve(
                OutlineDictionaryChoice.savedOn(requireOutline(ownerType, ownerId, workspaceId)), workspaceId);
    }

    /** The outline's sections linked to a document, in outline order. */
    public List<LinkedOutlineItemDto> getLinkedItems(OutlineOwnerType ownerType, Integer ownerId, Integer documentId,
                                                     Integer workspaceId) {
        // A missing outline, or one in another workspace, gives an empty list rather than an
        // error. The owner itself is not resolved here.
        Optional<ProposalOutline> outline = outlineRepository.findByOwner(ownerType.name(), ownerId)
                .filter(found -> workspaceId.equals(found.getWorkspaceId()));
        if (outline.isEmpty()) {
            return List.of();
        }
        // The document's items are looked up across the workspace and then narrowed to this
        // owner's outline.
        return itemRepository.findByNextgenDocumentId(documentId, workspaceId).stream()
                .filter(item -> outline.get().getId().equals(item.getProposalOutlineId()))
                .map(item -> LinkedOutlineItemDto.builder()
                        .id(item.getId())
                        .title(item.getTitle())
                        .level(item.getLevel())
                        .orderIndex(item.getOrderIndex())
                        .parentId(item.getParentId())
                        .build())
                .toList();
    }

    // =====================================================================
    // Edits
    // =====================================================================

    /**
     * Saves the edited outline: the sections (kept, moved, added and removed by id), the
     * requirement changes, the dictionary choice; then links new or moved sections that now sit
     * inside a written document to that document.
     *
     * @throws ProposalOutlineLockedException when another user holds the outline's edit lock
     */
    @Transactional
    public ProposalOutlineResponseDto updateOutline(OutlineOwnerType ownerType, Integer ownerId,
                                                    UpdateProposalOutlineRequestDto request, String username,
                                                    Integer workspaceId) throws ProposalOutlineLockedException {
        // The lock check comes first. A live lock held by another user stops the save before the
        // row is read.
        lockService.requireNotLockedByOther(ownerType, ownerId, username, workspaceId);
        ProposalOutline outline = outlineRepository.lockByOwner(ownerType.name(), ownerId, workspaceId)
                .orElseThrow(() -> new OutlineNotFoundException("No outline for " + ownerType + " " + ownerId));
        // Edits are refused while a generation may still replace the sections.
        if (isInFlight(outline)) {
            throw new OutlineConflictException(OutlineErrorCode.GENERATION_IN_PROGRESS);
        }
        Integer outlineId = outline.getId();
        FlatOutlineStructureDto data = request.getOutlineData();
        List<FlatOutlineSectionDto> sections = sectionsOf(data);
        // Rows are keyed by id in stored order; a duplicate id keeps the first row.
        Map<Integer, ProposalOutlineItem> existingById = itemRepository.findByProposalOutlineId(outlineId, workspaceId)
                .stream().collect(Collectors.toMap(ProposalOutlineItem::getId, Function.identity(),
                        (a, b) -> a, LinkedHashMap::new));
        Set<Integer> existingIds = existingById.keySet();

        // The requirement plan is computed against the stored ids before any row changes.
        var plan = requirementChangeService.plan(outlineId, workspaceId, data, existingIds, request.getRequirements());
        OutlineDictionaryChoice dictionaryChoice = request.getDictionary() == null ? null
                : request.getDictionary().toChoice();
        // The dictionary choice is validated before any write, so an unusable choice leaves the
        // outline untouched.
        if (dictionaryChoice != null) {
            dictionaryResolver.requireUsable(dictionaryChoice, workspaceId);
        }
        // Moves are detected against the stored rows before applySection overwrites those same
        // objects below; running this after the loop would compare the rows with themselves.
        Set<Integer> movedIds = autoLinkService.detectMovedItemIds(data, existingById);

        // Sections are re-numbered by list position; parents follow from the levels.
        List<Integer> parentIndex = parentIndexes(sections);
        List<ProposalOutlineItem> ordered = new ArrayList<>();
        List<Integer> newPositions = new ArrayList<>();
        Set<Integer> keptIds = new HashSet<>();
        for (int i = 0; i < sections.size(); i++) {
            FlatOutlineSectionDto section = sections.get(i);
            // A section with no id, or with an id not stored on this outline, becomes a new row.
            // The client cannot adopt another outline's item this way.
            ProposalOutlineItem existing = section.getId() == null ? null : existingById.get(section.getId());
            ProposalOutlineItem item = existing != null ? existing : newItem(outlineId, workspaceId, username);
            applySection(item, section, i);
            if (existing != null) {
                keptIds.add(existing.getId());
            } else {
                newPositions.add(i);
            }
            ordered.add(item);
        }
        // Every stored row not named by a section is deleted, so leaving a section out of the
        // request removes it.
        List<Integer> removedIds = existingIds.stream().filter(id -> !keptIds.contains(id)).toList();
        itemRepository.batchDeleteByIds(removedIds, outlineId, workspaceId);

        // New sections are inserted in order first, so every parent has an id before it is used.
        List<ProposalOutlineItem> inserted = new ArrayList<>();
        for (int position : newPositions) {
            ProposalOutlineItem item = ordered.get(position);
            // New rows are inserted without a parent one at a time, in list order, so every row
            // has an id before the second pass needs it.
            item.setParentId(null);
            inserted.addAll(itemRepository.insertAll(List.of(item), null));
        }
        // Second pass over every row, new ones included: the parent id comes from the list
        // position of the parent section, so it may point to a row inserted a moment ago.
        for (int i = 0; i < ordered.size(); i++) {
            Integer parent = parentIndex.get(i);
            ProposalOutlineItem item = ordered.get(i);
            item.setParentId(parent == null ? null : ordered.get(parent).getId());
            itemRepository.update(item, workspaceId);
        }
        // The client keys let requirement changes that name new sections reach the rows just
        // inserted.
        requirementChangeService.apply(plan,
                OutlineRequirementChangeService.clientKeysOf(sections, existingIds, inserted), username);
        if (dictionaryChoice != null) {
            outlineRepository.updateDictionaryChoice(outlineId, workspaceId, dictionaryChoice);
        }
        // The request's outline data is stored as sent, while section mapping, risks and status
        // are carried over from the stored row.
        outlineRepository.updateOutlineData(outlineId, toJsonb(data),
                outline.getSectionMapping(), outline.getRisksAndAmbiguities(), outline.getProcessingStatus());

        Set<Integer> newIds = inserted.stream().map(ProposalOutlineItem::getId).collect(Collectors.toSet());
        // Only sections that are new or moved are considered for auto-linking to a surrounding
        // document.
        autoLinkService.autoLinkItemsToDocuments(outlineId, newIds, movedIds, workspaceId, username);
        // Re-read so the response shows the saved rows; the pre-save row is the fallback when the
        // re-read finds none.
        return toResponse(outlineRepository.findById(outlineId, workspaceId).orElse(outline));
    }

    /**
     * Deletes the owner's outline with its sections, requirements, document rows and gate
     * rounds. Documents written from its sections are deleted or kept (renamed as detached)
     * according to the request; a generation still running is failed.
     *
     * @throws ProposalOutlineLockedException when another user holds the outline's edit lock
     */
    @Transactional
    public void deleteOutline(OutlineOwnerType ownerType, Integer ownerId, Integer workspaceId,
                              DeleteOutlineRequestDto request) throws SQLException, ProposalOutlineLockedException {
        String username = ContextManager.getContext().getUsername();
        lockService.requireNotLockedByOther(ownerType, ownerId, username, workspaceId);
        ProposalOutline outline = outlineRepository.lockByOwner(ownerType.name(), ownerId, workspaceId)
                .orElseThrow(() -> new OutlineNotFoundException("No outline for " + ownerType + " " + ownerId));
        Integer outlineId = outline.getId();
        // Without a request, linked documents are kept (renamed as detached) rather than deleted.
        boolean deleteDocuments = request != null && request.isDeleteLinkedDocuments();
        List<ProposalOutlineItem> items = itemRepository.findByProposalOutlineId(outlineId, workspaceId);
        // Documents are released while the items that link them still exist, each distinct
        // document once.
        for (Integer documentId : linkedDocumentIds(items)) {
            autoLinkService.releaseDocumentForOutlineDelete(ownerType, ownerId, documentId, workspaceId,
                    deleteDocuments, null, username);
        }
        // Dependent rows are deleted before the rows they refer to, and the outline row itself
        // goes last.
        itemRequirementRepository.deleteByOutlineId(outlineId, workspaceId);
        itemRepository.deleteByProposalOutlineId(outlineId, workspaceId);
        requirementRepository.deleteByOutlineId(outlineId, workspaceId);
        documentRepository.deleteByOutlineId(outlineId, workspaceId);
        clarificationRepository.deleteByOutlineId(outlineId, workspaceId);
        runRepository.deleteByOutlineId(outlineId, workspaceId);
        dslContext.deleteFrom(com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE_DOCUMENT_THEME)
                .where(com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE_DOCUMENT_THEME.PROPOSAL_OUTLINE_ID
                        .eq(outlineId))
                .execute();
        // When a row was deleted and had an attempt, that attempt's SSE run is failed, so clients
        // following a running generation are told the outline is gone.
        outlineRepository.deleteByOwnerReturningAttempt(ownerType.name(), ownerId)
                .ifPresent(deleted -> sseService.failActiveAttempt(deleted.id(), deleted.attemptRunId(),
                        "The outline was deleted"));
        log.info("Deleted outline {} of {} {} (linked documents deleted: {})", outlineId, ownerType, ownerId,
                deleteDocuments);
    }

    /** Sets the status of a section, and of every section below it when {@code cascade}. */
    @Transactional
    public void updateSectionStatus(OutlineOwnerType ownerType, Integer ownerId, Integer itemId, String status,
                                    boolean cascade, Integer workspaceId) {
        // A blank status is refused before any lookup. The stored status is the trimmed value.
        if (StringUtils.isBlank(status)) {
            throw new IllegalArgumentException("Section status is required");
        }
        // The item must belong to this owner's outline, or OutlineNotFoundException is thrown.
        ProposalOutlineItem item = requireItem(requireOutline(ownerType, ownerId, workspaceId), itemId, workspaceId);
        List<Integer> ids = new ArrayList<>();
        ids.add(item.getId());
        if (cascade) {
            // Cascade adds every descendant id, so one update covers the whole subtree.
            ids.addAll(itemRepository.findDescendantIds(item.getId(), workspaceId));
        }
        itemRepository.updateSectionStatus(ids, item.getProposalOutlineId(), status.trim(), workspaceId);
    }

    /** Renames sections of the outline; a blank title is refused. */
    @Transactional
    public void batchUpdateItemTitles(OutlineOwnerType ownerType, Integer ownerId,
                                      List<BatchUpdateTitlesRequestDto.TitleUpdate> updates, Integer workspaceId,
                                      String username) {
        ProposalOutline outline = requireOutline(ownerType, ownerId, workspaceId);
        // A null list is a no-op. Any bad update throws mid-loop, and since the exceptions are
        // unchecked, the method's transaction rolls back the renames already done.
        for (BatchUpdateTitlesRequestDto.TitleUpdate update : updates == null
                ? List.<BatchUpdateTitlesRequestDto.TitleUpdate>of() : updates) {
            if (update.getItemId() == null || StringUtils.isBlank(update.getTitle())) {
                throw new IllegalArgumentException("Each title update needs an item id and a title");
            }
            // Zero rows changed means the item is not in this outline.
            if (itemRepository.updateTitle(update.getItemId(), outline.getId(), update.getTitle().trim(),
                    workspaceId) == 0) {
                throw new OutlineNotFoundException("No outline item " + update.getItemId() + " in this outline");
            }
        }
        log.debug("{} renamed {} sections of outline {}", username, updates == null ? 0 : updates.size(),
                outline.getId());
    }

    // =====================================================================
    // Writing sections as documents
    // =====================================================================

    /**
     * Sends a section (with the sections below it that have no document yet), or every section
     * without a document, to the document editor as a new document whose headings stand for the
     * sections; a section that already has a document returns that document.
     */
    @Transactional
    public StartWritingResponseDto startWriting(OutlineOwnerType ownerType, Integer ownerId, Integer itemId,
                                                boolean allSections, Integer workspaceId,
                                                DocumentEditorSourceEnum source, WritersNotesMode writersNotesMode) {
        ProposalOutline outline = requireOutline(ownerType, ownerId, workspaceId);
        // The item is checked even when allSections is set, so the call always needs a valid item
        // of this outline.
        ProposalOutlineItem item = requireItem(outline, itemId, workspaceId);
        // For a single section that already has a document, nothing is created. linkedItemIds
        // lists every item in the workspace linked to that document.
        if (!allSections && item.getNextgenDocumentId() != null) {
            return StartWritingResponseDto.builder()
                    .documentId(item.getNextgenDocumentId())
                    .documentName(documentNames(List.of(item)).get(item.getNextgenDocumentId()))
                    .linkedItemIds(itemRepository.findByNextgenDocumentId(item.getNextgenDocumentId(), workspaceId)
                            .stream().map(ProposalOutlineItem::getId).toList())
                    .created(false)
                    .build();
        }
        List<ProposalOutlineItem> items = itemRepository.findByProposalOutlineId(outline.getId(), workspaceId);
        // The scope is the item's descendants, and the filter below adds the item itself. With
        // allSections the scope is null, meaning every section.
        Set<Integer> scope = allSections ? null : new HashSet<>(itemRepository.findDescendantIds(itemId, workspaceId));
        // Sections that already have a document are skipped, so in a partly written subtree only
        // the unwritten sections go into the new document.
        List<ProposalOutlineItem> selected = items.stream()
                .filter(candidate -> candidate.getNextgenDocumentId() == null)
                .filter(candidate -> scope == null || candidate.getId().equals(itemId) || scope.contains(candidate.getId()))
                .toList();
        if (selected.isEmpty()) {
            throw new IllegalArgumentException("Every section already has a document");
        }
        WritersNotesMode mode = writersNotesMode == null ? WritersNotesMode.CONTENT : writersNotesMode;
        Map<Integer, SectionWritersNotes> notes = writersNotesResolver.resolve(outline, workspaceId, selected);
        // Levels are made relative, so a subtree rooted at level 2 with children at level 3
        // produces headings at levels 1 and 2.
        String html = structureConverter.buildStartWritingHtml(relativeLevels(selected), notes, mode);
        // With allSections, the title is the owner's name plus the suffix; otherwise it is the
        // chosen section's title.
        String title = allSections ? ownerName(ownerType, ownerId) + COMBINED_TITLE_SUFFIX : item.getTitle();
        DocumentEditor document = createDocument(ownerType, ownerId, workspaceId, title, html, source);
        List<Integer> linked = selected.stream().map(ProposalOutlineItem::getId).toList();
        itemRepository.batchLinkDocument(linked, document.getId(), workspaceId);
        return StartWritingResponseDto.builder()
                .documentId(document.getId())
                .documentName(document.getTitle())
                .linkedItemIds(linked)
                .created(true)
                .build();
    }

    /**
     * Writes the whole outline as one document: the content of the documents already written
     * from its sections, in outline order, and a heading for every other section. The documents it
     * supersedes are deleted or kept (renamed as detached) as the command says; every section is
     * then linked to the combined document.
     *
     * @throws ProposalOutlineLockedException when another user holds the outline's edit lock
     */
    @Transactional
    public CombineDocumentsResponseDto combineIntoOneDocument(CombineDocumentsCommand command)
            throws ProposalOutlineLockedException {
        OutlineOwnerType ownerType = command.ownerType();
        Integer workspaceId = command.workspaceId();
        // The lock check precedes every read, so a live lock held by another user stops the
        // combine before any document is touched.
        lockService.requireNotLockedByOther(ownerType, command.ownerId(), command.username(), workspaceId);
        ProposalOutline outline = requireOutline(ownerType, command.ownerId(), workspaceId);
        List<ProposalOutlineItem> items = itemRepository.findByProposalOutlineId(outline.getId(), workspaceId);
        if (items.isEmpty()) {
            throw new IllegalArgumentException("The outline has no sections to combine");
        }
        WritersNotesMode mode = command.writersNotesMode() == null ? WritersNotesMode.CONTENT : command.writersNotesMode();
        Map<Integer, SectionWritersNotes> notes = writersNotesResolver.resolve(outline, workspaceId, items);
        // The combined HTML is built before documents are released, so latestContent still reads
        // documents that the release step below may delete.
        OutlineStructureConverter.CombinedHtmlResult combined = structureConverter.buildCombinedOutlineHtml(
                relativeLevels(items), this::latestContent, notes, mode);

        List<Integer> deleted = new ArrayList<>();
        List<Integer> kept = new ArrayList<>();
        // Without an explicit action, superseded documents are kept (renamed as detached).
        ExistingDocumentAction action = command.existingDocumentAction() == null
                ? ExistingDocumentAction.KEEP : command.existingDocumentAction();
        for (Integer documentId : linkedDocumentIds(items)) {
            try {
                var released = autoLinkService.releaseDocumentForCombine(ownerType, command.ownerId(), documentId,
                        workspaceId, action, command.username());
                (released.deleted() ? deleted : kept).add(documentId);
            } catch (SQLException e) {
                // The checked SQLException is rethrown unchecked, so the method's transaction
                // rolls back the documents released so far.
                throw new IllegalStateException("Could not release document " + documentId, e);
            }
        }
        String title = ownerName(ownerType, command.ownerId()) + COMBINED_TITLE_SUFFIX;
        DocumentEditor document = createDocument(ownerType, command.ownerId(), workspaceId, title, combined.html(),
                command.source());
        // Every section is relinked to the combined document, including sections that had their
        // own document before.
        List<Integer> linked = items.stream().map(ProposalOutlineItem::getId).toList();
        itemRepository.batchLinkDocument(linked, document.getId(), workspaceId);
        return CombineDocumentsResponseDto.builder()
                .documentId(document.getId())
                .documentName(document.getTitle())
                .linkedItemIds(linked)
                .deletedDocumentIds(deleted)
                .keptDocumentIds(kept)
                .build();
    }

    /**
     * Attaches an uploaded .docx at a section. The section (and the given child sections) are
     * linked to the new document; without given child sections, the document's headings become
     * new sections below it (the first heading standing for the section itself when
     * {@code headingsIncludeSectionTitle}). The document's headings are tagged with their sections.
     */
    @Transactional
    public AttachDocumentResponseDto attachDocumentFromDocx(AttachDocumentCommand command, MultipartFile file)
            throws IOException {
        OutlineOwnerType ownerType = command.ownerType();
        Integer workspaceId = command.workspaceId();
        ProposalOutline outline = requireOutline(ownerType, command.ownerId(), workspaceId);
        ProposalOutlineItem at = requireItem(outline, command.atOutlineItemId(), workspaceId);
        DocumentEditorService editor = documentEditors.forOwner(ownerType);
        // The heading list is read from the converted HTML, in document order.
        String html = editor.convertDocxToHtml(file, workspaceId);
        List<DocumentEditorUtil.ExtractedHeading> headings = DocumentEditorUtil.extractHeadings(html);

        List<ProposalOutlineItem> items = itemRepository.findByProposalOutlineId(outline.getId(), workspaceId);
        List<Integer> linked = new ArrayList<>();
        linked.add(at.getId());
        List<DocumentEditorUtil.HeadingAnnotation> annotations = new ArrayList<>();
        // With explicit child ids, each id must be in this outline. Repeats and the section itself
        // are linked only once, no sections are created, and the HTML gets no heading tags.
        if (command.childOutlineItemIds() != null && !command.childOutlineItemIds().isEmpty()) {
            Set<Integer> outlineIds = items.stream().map(ProposalOutlineItem::getId).collect(Collectors.toSet());
            for (Integer childId : command.childOutlineItemIds()) {
                if (!outlineIds.contains(childId)) {
                    throw new OutlineNotFoundException("No outline item " + childId + " in this outline");
                }
                if (!linked.contains(childId)) {
                    linked.add(childId);
                }
            }
        } else {
            int first = 0;
            // With the flag set, the first heading stands for the section itself: it is tagged as
            // the section at level 1 and creates no child.
            if (command.headingsIncludeSectionTitle() && !headings.isEmpty()) {
                annotations.add(new DocumentEditorUtil.HeadingAnnotation(1, at.getId()));
                first = 1;
            }
            int baseLevel = level(at);
            // topHeading is the shallowest of the remaining headings, or 1 when there are none; it
            // anchors the new sections one level under the section.
            int topHeading = headings.stream().skip(first).mapToInt(DocumentEditorUtil.ExtractedHeading::level)
                    .min().orElse(1);
            List<ProposalOutlineItem> children = new ArrayList<>();
            for (DocumentEditorUtil.ExtractedHeading heading : headings.subList(first, headings.size())) {
                ProposalOutlineItem child = newItem(outline.getId(), workspaceId, command.username());
                child.setTitle(StringUtils.defaultIfBlank(heading.title(), "Untitled section"));
                // Example: the section is at level 2, the flag is set, and the headings are h1
                // Intro, h2 A, h3 A.1, h2 B. Then topHeading is 2, and A, A.1 and B get levels 3,
                // 4 and 3.
                child.setLevel(baseLevel + 1 + heading.level() - topHeading);
                children.add(child);
            }
            // The new sections go right after the section's existing subtree, and the whole
            // outline is renumbered.
            List<ProposalOutlineItem> inserted = insertAfterSubtree(items, at, children, workspaceId);
            for (ProposalOutlineItem child : inserted) {
                linked.add(child.getId());
                // Continuing the example, A, A.1 and B are tagged at levels 2, 3 and 2 under the
                // section's level-1 heading. Without the flag they would be tagged 1, 2 and 1.
                // Tags never go above 6.
                annotations.add(new DocumentEditorUtil.HeadingAnnotation(
                        Math.min(6, level(child) - baseLevel + (command.headingsIncludeSectionTitle() ? 1 : 0)),
                        child.getId()));
            }
        }
        String annotated = annotations.isEmpty() ? html : DocumentEditorUtil.applyOutlineHeadings(html, annotations);
        // The title comes from the command; otherwise the file name without a .docx ending,
        // ignoring case; otherwise the section's title.
        String title = StringUtils.defaultIfBlank(command.title(),
                StringUtils.defaultIfBlank(StringUtils.removeEndIgnoreCase(file.getOriginalFilename(), ".docx"),
                        at.getTitle()));
        DocumentEditor document;
        try {
            // Uploads default to the LOCAL source, whereas createDocument defaults to VT_EDITOR.
            document = editor.createUploadedDocument(workspaceId, command.ownerId(), title, annotated,
                    file.getBytes(), command.source() == null ? DocumentEditorSourceEnum.LOCAL : command.source());
        } catch (SQLException | org.docx4j.openpackaging.exceptions.Docx4JException e) {
            throw new IOException("Could not create the attached document", e);
        }
        // The tagged HTML is saved as a new version, so the editor's latest version carries the
        // section tags rather than the raw conversion.
        saveHtmlVersion(document.getId(), annotated, "Attached to outline", command.username());
        itemRepository.batchLinkDocument(linked, document.getId(), workspaceId);
        return AttachDocumentResponseDto.builder()
                .documentId(document.getId())
                .documentName(document.getTitle())
                .linkedItemIds(linked)
                .build();
    }

    /**
     * Brings the sections of a document in line with the document's headings (in document
     * order): headings of linked sections rename and re-level them, headings without a section
     * become new sections linked to the document, and linked sections whose heading is gone are
     * removed. The document's block of sections keeps its place in the outline.
     */
    @Transactional
    public SyncHeadingsResponseDto syncHeadings(OutlineOwnerType ownerType, Integer ownerId, Integer documentId,
                                                List<SyncHeadingsRequestDto.Heading> headings, Integer workspaceId,
                                                String username) {
        ProposalOutline outline = requireOutline(ownerType, ownerId, workspaceId);
        Integer outlineId = outline.getId();
        List<ProposalOutlineItem> items = itemRepository.findByProposalOutlineId(outlineId, workspaceId);
        // The document's sections in stored order. The first one sets both the base level and the
        // place where the whole block goes back.
        List<ProposalOutlineItem> linked = items.stream()
                .filter(item -> documentId.equals(item.getNextgenDocumentId())).toList();
        if (linked.isEmpty()) {
            throw new OutlineNotFoundException("Document " + documentId + " is not linked to this outline");
        }
        Map<Integer, ProposalOutlineItem> linkedById = linked.stream()
                .collect(Collectors.toMap(ProposalOutlineItem::getId, Function.identity()));
        int baseLevel = level(linked.get(0));
        int blockStart = items.indexOf(linked.get(0));

        List<ProposalOutlineItem> block = new ArrayList<>();
        List<Integer> updated = new ArrayList<>();
        List<ProposalOutlineItem> created = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (SyncHeadingsRequestDto.Heading heading : headings == null ? List.<SyncHeadingsRequestDto.Heading>of() : headings) {
            ProposalOutlineItem item = heading.getOutlineItemId() == null ? null : linkedById.get(heading.getOutlineItemId());
            // A heading whose id is unknown, or whose id was already used by an earlier heading,
            // becomes a new section linked to the document. Each existing section is matched at
            // most once.
            if (item == null || !seen.add(item.getId())) {
                item = newItem(outlineId, workspaceId, username);
                item.setNextgenDocumentId(documentId);
                created.add(item);
            } else {
                updated.add(item.getId());
            }
            item.setTitle(heading.getTitle().trim());
            // An h1 lands at the base level; for example, with base 2, an h3 becomes level 4.
            item.setLevel(baseLevel + heading.getLevel() - 1);
            block.add(item);
        }
        // Linked sections that no heading matched are deleted.
        List<Integer> removed = linked.stream().map(ProposalOutlineItem::getId).filter(id -> !seen.contains(id)).toList();

        List<ProposalOutlineItem> outlineOrder = new ArrayList<>(items);
        outlineOrder.removeAll(linked);
        // Linked sections are pulled out and the block is put back at the first one's position,
        // clamped to the list size. Sections that were scattered end up contiguous; for example,
        // [X, D1, D2, Y] with headings for D2 and a new N becomes [X, D2, N, Y].
        outlineOrder.addAll(Math.min(blockStart, outlineOrder.size()), block);
        itemRepository.batchDeleteByIds(removed, outlineId, workspaceId);
        // New sections are inserted before renumbering, so renumber can read their ids as parent
        // ids.
        created.forEach(item -> itemRepository.insertAll(List.of(item), null));
        renumber(outlineOrder, workspaceId);
        return SyncHeadingsResponseDto.builder()
                .documentId(documentId)
                .updatedItemIds(updated)
                .createdItemIds(created.stream().map(ProposalOutlineItem::getId).toList())
                .removedItemIds(removed)
                .build();
    }

    // =====================================================================
    // Helpers
    // =====================================================================

    /** The owner's outline in the workspace; the owner must exist. */
    private ProposalOutline requireOutline(OutlineOwnerType ownerType, Integer ownerId, Integer workspaceId) {
        OutlineOwner owner = ownerResolverRegistry.resolve(ownerType, ownerId, workspaceId);
        // An outline of the same owner in another workspace counts as absent.
        return outlineRepository.findByOwner(owner.typeAsString(), owner.id())
                .filter(outline -> workspaceId.equals(outline.getWorkspaceId()))
                .orElseThrow(() -> new OutlineNotFoundException("No outline for " + ownerType + " " + ownerId));
    }

    private ProposalOutlineItem requireItem(ProposalOutline outline, Integer itemId, Integer workspaceId) {
        // An item of another outline is reported as not found, even when its id exists.
        return itemRepository.findById(itemId, workspaceId)
                .filter(item -> outline.getId().equals(item.getProposalOutlineId()))
                .orElseThrow(() -> new OutlineNotFoundException("No outline item " + itemId + " in this outline"));
    }

    private static boolean isInFlight(ProposalOutline outline) {
        return ProcessingStatus.IN_FLIGHT.stream()
                .anyMatch(status -> status.toDbString().equals(outline.getProcessingStatus()));
    }

    /** Refuses documents that do not belong to the owner. */
    private void requireOwnerDocuments(OutlineOwnerType ownerType, Integer ownerId, List<Integer> documentIds) {
        // Null or empty lists are accepted without a query.
        if (documentIds == null || documentIds.isEmpty()) {
            return;
        }
        Link link = linkOf(ownerType);
        Set<Integer> owned = new HashSet<>(dslContext.select(link.documentId())
                .from(link.table())
                .where(link.ownerId().eq(ownerId))
                .and(link.documentId().in(documentIds))
                .fetch(link.documentId()));
        // Compared as sets, so a repeated id in the request does not cause a failure.
        if (!owned.containsAll(documentIds)) {
            throw new OutlineNotFoundException("Document not found for " + ownerType + " " + ownerId);
        }
    }

    /** Link table between an owner type and its documents. */
    private record Link(Table<?> table, Field<Integer> ownerId, Field<Integer> documentId) {
    }

    private static Link linkOf(OutlineOwnerType ownerType) {
        // MISC_ANALYSIS uses the misc-analysis link table; every other owner type uses the
        // proposal tables.
        return ownerType == OutlineOwnerType.MISC_ANALYSIS
                ? new Link(MISC_ANALYSIS_DOCS, MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID, MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID)
                : new Link(PROPOSAL_DOCS, PROPOSAL_DOCS.PROPOSAL_ID, PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID);
    }

    private String ownerName(OutlineOwnerType ownerType, Integer ownerId) {
        String name = ownerType == OutlineOwnerType.MISC_ANALYSIS
                ? dslContext.select(MISC_ANALYSIS.NAME).from(MISC_ANALYSIS).where(MISC_ANALYSIS.ID.eq(ownerId))
                        .fetchOne(MISC_ANALYSIS.NAME)
                : dslContext.select(PROPOSAL.TITLE).from(PROPOSAL).where(PROPOSAL.ID.eq(ownerId))
                        .fetchOne(PROPOSAL.TITLE);
        // A missing row or blank name falls back to "Outline <id>".
        return StringUtils.defaultIfBlank(name, "Outline " + ownerId);
    }

    private ProposalOutlineResponseDto toResponse(ProposalOutline outline) {
        List<ProposalOutlineItem> items = itemRepository.findByProposalOutlineId(outline.getId(), outline.getWorkspaceId());
        ProposalOutlineResponseDto.ProposalOutlineResponseDtoBuilder builder = baseResponse(outline, items)
                .ownerName(ownerName(OutlineOwnerType.fromString(outline.getOwnerType()), outline.getOwnerId()))
                .dictionary(dictionaryResolver.resolve(OutlineDictionaryChoice.savedOn(outline), outline.getWorkspaceId()))
                .currentRunId(outline.getCurrentAttemptRunId() == null ? null : outline.getCurrentAttemptRunId().toString());
        // Staged enrichment gets the stored status, so it can add state for the outline's current
        // stage.
        responseEnricher.enrich(builder, outline.getId(), outline.getProcessingStatus(), outline.getWorkspaceId());
        return builder.build();
    }

    private ProposalOutlineResponseDto.ProposalOutlineResponseDtoBuilder baseResponse(ProposalOutline outline,
                                                                                      List<ProposalOutlineItem> items) {
        // Unreadable stored data reads as null, as does a missing column.
        FlatOutlineStructureDto data = fromJsonb(outline.getOutlineData(), FlatOutlineStructureDto.class);
        // Stored data serves only the outline-level fields. The sections are always rebuilt from
        // the item rows, and a null data object is created only when rows exist to show.
        if (data == null && !items.isEmpty()) {
            data = new FlatOutlineStructureDto();
        }
        if (data != null) {
            data.setSections(toSections(items));
        }
        return ProposalOutlineResponseDto.builder()
                .id(outline.getId())
                .ownerType(outline.getOwnerType())
                .ownerId(outline.getOwnerId())
                .workspaceId(outline.getWorkspaceId())
                .processingStatus(outline.getProcessingStatus())
                .errorCode(outline.getErrorCode())
                .errorMessage(outline.getErrorMessage())
                .failedStage(outline.getFailedStage())
                .outlineData(data)
                .sectionMapping(fromJsonb(outline.getSectionMapping(), new TypeReference<Map<Integer, Set<String>>>() { }))
                .risksAndAmbiguities(fromJsonb(outline.getRisksAndAmbiguities(), new TypeReference<List<RiskAmbiguityDto>>() { }))
                .createdBy(outline.getCreatedBy())
                .createdDate(outline.getCreatedDate())
                .modifiedDate(outline.getModifiedDate());
    }

    /** Sections shown to clients, built from the item rows. */
    private List<FlatOutlineSectionDto> toSections(List<ProposalOutlineItem> items) {
        Map<Integer, String> names = documentNames(items);
        Map<Integer, List<AssigneeDTO>> assignees;
        // A failure to read assignees degrades to sections without assignees instead of failing
        // the whole read.
        try {
            assignees = items.isEmpty() ? Map.of()
                    : itemOwnerRepository.getOwnersByEntityIds(items.stream().map(ProposalOutlineItem::getId).toList());
        } catch (SQLException e) {
            log.warn("Could not read outline section assignees: {}", e.getMessage());
            assignees = Map.of();
        }
        List<FlatOutlineSectionDto> sections = new ArrayList<>();
        for (ProposalOutlineItem item : items) {
            JsonNode notes = readNotes(item);
            // Each section's notes fields come from the item's notes JSON; notes that are missing
            // or unreadable leave every one of them null.
            sections.add(FlatOutlineSectionDto.builder()
                    .id(item.getId())
                    .title(item.getTitle())
                    .level(item.getLevel())
                    .orderIndex(item.getOrderIndex())
                    .pageLimit(text(notes, PAGE_LIMIT))
                    .evaluationFactor(text(notes, EVALUATION_FACTOR))
                    .sowRequirements(text(notes, SOW_REQUIREMENTS))
                    .complianceNotes(text(notes, COMPLIANCE_NOTES))
                    .sectionId(text(notes, SECTION_ID))
                    .rationale(text(notes, RATIONALE))
                    .documentTheme(text(notes, DOCUMENT_THEME))
                    .coveredPointIds(notes == null || !notes.has(COVERED_POINT_IDS) ? null
                            : splitCoveredPointIds(text(notes, COVERED_POINT_IDS)))
                    .sectionStatus(item.getSectionStatus())
                    .nextgenDocumentId(item.getNextgenDocumentId())
                    .nextgenFileName(item.getNextgenDocumentId() == null ? null : names.get(item.getNextgenDocumentId()))
                    .assignees(new ArrayList<>(assignees.getOrDefault(item.getId(), List.of())))
                    .build());
        }
        return sections;
    }

    private JsonNode readNotes(ProposalOutlineItem item) {
        if (item.getNotes() == null) {
            return null;
        }
        try {
            JsonNode node = objectMapper.readTree(item.getNotes().data());
            // Notes that parse to anything other than an object are treated as absent.
            return node != null && node.isObject() ? node : null;
        } catch (JsonProcessingException e) {
            log.warn("Unreadable notes on outline item {}", item.getId());
            return null;
        }
    }

    private static String text(JsonNode node, String field) {
        if (node == null) {
            return null;
        }
        JsonNode value = node.get(field);
        // A missing field or a JSON null gives null; other values give their text.
        return value == null || value.isNull() ? null : value.asText();
    }

    private JSONB notesOf(FlatOutlineSectionDto section) {
        ObjectNode notes = objectMapper.createObjectNode();
        putIfPresent(notes, PAGE_LIMIT, section.getPageLimit());
        putIfPresent(notes, EVALUATION_FACTOR, section.getEvaluationFactor());
        putIfPresent(notes, SOW_REQUIREMENTS, section.getSowRequirements());
        putIfPresent(notes, COMPLIANCE_NOTES, section.getComplianceNotes());
        putIfPresent(notes, SECTION_ID, section.getSectionId());
        putIfPresent(notes, RATIONALE, section.getRationale());
        putIfPresent(notes, DOCUMENT_THEME, section.getDocumentTheme());
        // A null list is left out, but an empty list is written as "".
        if (section.getCoveredPointIds() != null) {
            notes.put(COVERED_POINT_IDS, String.join(",", section.getCoveredPointIds()));
        }
        // When every field is absent, the notes column is null rather than an empty object.
        return notes.isEmpty() ? null : JSONB.valueOf(notes.toString());
    }

    private static void putIfPresent(ObjectNode node, String field, String value) {
        if (value != null) {
            node.put(field, value);
        }
    }

    private static List<FlatOutlineSectionDto> sectionsOf(FlatOutlineStructureDto structure) {
        // Null entries are dropped before positions are assigned, so the order indexes and parent
        // indexes count only the remaining sections.
        return structure == null || structure.getSections() == null ? List.of()
                : structure.getSections().stream().filter(Objects::nonNull).toList();
    }

    /**
     * Title, level, order index and parent are left unset; callers fill them before saving.
     */
    private ProposalOutlineItem newItem(Integer outlineId, Integer workspaceId, String username) {
        ProposalOutlineItem item = new ProposalOutlineItem();
        item.setProposalOutlineId(outlineId);
        item.setWorkspaceId(workspaceId);
        item.setCreatedBy(username);
        return item;
    }

    private void applySection(ProposalOutlineItem item, FlatOutlineSectionDto section, int position) {
        item.setTitle(section.getTitle());
        // A null or non-positive level is stored as 1, the same default that parentIndexes and
        // level() use.
        item.setLevel(section.getLevel() == null || section.getLevel() < 1 ? 1 : section.getLevel());
        item.setOrderIndex(position);
        // Notes are rebuilt entirely from the section, so a field missing from the request clears
        // the stored value.
        item.setNotes(notesOf(section));
        // A null section status keeps the row's current status rather than clearing it.
        if (section.getSectionStatus() != null) {
            item.setSectionStatus(section.getSectionStatus());
        }
    }

    /**
     * Replaces the outline's sections with the given ones (a generated or manual outline); the
     * documents of the old sections stay, unlinked.
     */
    private void replaceItems(Integer outlineId, Integer workspaceId, OutlineOwner owner,
                              List<FlatOutlineSectionDto> sections) {
        // Requirement links go before the items they point to. Documents stay in place, and only
        // the links from the old items disappear.
        itemRequirementRepository.deleteByOutlineId(outlineId, workspaceId);
        itemRepository.deleteByProposalOutlineId(outlineId, workspaceId);
        // The context may be absent when this runs from a background generation thread; the items
        // are then created without a creator.
        String createdBy = ContextManager.getContext() == null ? null : ContextManager.getContext().getUsername();
        List<ProposalOutlineItem> items = new ArrayList<>();
        for (int i = 0; i < sections.size(); i++) {
            ProposalOutlineItem item = newItem(outlineId, workspaceId, createdBy);
            applySection(item, sections.get(i), i);
            items.add(item);
        }
        // All rows go in one call, with parents given as list indexes rather than ids.
        itemRepository.insertAll(items, parentIndexes(sections));
        log.debug("Stored {} sections for outline {} of {} {}", items.size(), outlineId, owner.typeAsString(), owner.id());
    }

    /** For each section, the index of the nearest earlier section one level up (null at the top). */
    private static List<Integer> parentIndexes(List<FlatOutlineSectionDto> sections) {
        List<Integer> parents = new ArrayList<>();
        // The stack holds pairs of index and level. An entry is popped once the current level is
        // not deeper than its own, so the top of the stack is the nearest shallower section.
        Deque<int[]> stack = new ArrayDeque<>();
        for (int i = 0; i < sections.size(); i++) {
            Integer raw = sections.get(i).getLevel();
            int level = raw == null || raw < 1 ? 1 : raw;
            while (!stack.isEmpty() && stack.peek()[1] >= level) {
                stack.pop();
            }
            // Example: levels 1, 2, 2, 1, 3 give parents null, 0, 0, null, 3. A jump from 1 to 3
            // makes the level-3 section a child of the level-1 section.
            parents.add(stack.isEmpty() ? null : stack.peek()[0]);
            stack.push(new int[] {i, level});
        }
        return parents;
    }

    /** Inserts new sections right after {@code at} and everything below it, and renumbers the outline. */
    private List<ProposalOutlineItem> insertAfterSubtree(List<ProposalOutlineItem> items, ProposalOutlineItem at,
                                                         List<ProposalOutlineItem> children, Integer workspaceId) {
        if (children.isEmpty()) {
            return List.of();
        }
        // The section is looked up by id, because at may be a different object from the listed
        // one.
        int index = items.indexOf(items.stream().filter(i -> i.getId().equals(at.getId())).findFirst().orElseThrow());
        int end = index + 1;
        // The subtree ends at the first later section that is not deeper than at. For example,
        // with at at level 2 followed by levels 3, 3, 2, the new sections go before the second
        // level-2 section.
        while (end < items.size() && level(items.get(end)) > level(at)) {
            end++;
        }
        // The children are inserted without parents first, so renumber can read their new ids as
        // parent ids.
        children.forEach(child -> itemRepository.insertAll(List.of(child), null));
        List<ProposalOutlineItem> order = new ArrayList<>(items);
        order.addAll(end, children);
        renumber(order, workspaceId);
        return children;
    }

    /** Writes order indexes and parents of the whole outline from list position and levels. */
    private void renumber(List<ProposalOutlineItem> order, Integer workspaceId) {
        Deque<ProposalOutlineItem> stack = new ArrayDeque<>();
        for (int i = 0; i < order.size(); i++) {
            ProposalOutlineItem item = order.get(i);
            // Same stack rule as parentIndexes, applied to rows, so parents always follow levels
            // and list order.
            while (!stack.isEmpty() && level(stack.peek()) >= level(item)) {
                stack.pop();
            }
            item.setParentId(stack.isEmpty() ? null : stack.peek().getId());
            item.setOrderIndex(i);
            stack.push(item);
            // Every row of the outline is written, even rows whose parent and order index did not
            // change.
            itemRepository.update(item, workspaceId);
        }
    }

    private static int level(ProposalOutlineItem item) {
        // Null or non-positive levels count as 1.
        return item.getLevel() == null || item.getLevel() < 1 ? 1 : item.getLevel();
    }

    /** Copies with levels relative to the shallowest of them, so a document's first headings are h1. */
    private static List<ProposalOutlineItem> relativeLevels(List<ProposalOutlineItem> items) {
        // Example: levels 2, 3, 3 become 1, 2, 2. An empty list uses base 1.
        int base = items.stream().mapToInt(ProposalOutlineService::level).min().orElse(1);
        return items.stream().map(item -> {
            // Each row is copied, so the caller's items keep their stored levels.
            ProposalOutlineItem copy = new ProposalOutlineItem(item);
            copy.setLevel(level(item) - base + 1);
            return copy;
        }).toList();
    }

    private static List<Integer> linkedDocumentIds(List<ProposalOutlineItem> items) {
        // Distinct ids in first-seen order, as an immutable list.
        return List.copyOf(items.stream().map(ProposalOutlineItem::getNextgenDocumentId).filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new)));
    }

    private Map<Integer, String> documentNames(List<ProposalOutlineItem> items) {
        List<Integer> ids = linkedDocumentIds(items);
        // Without linked documents, the name lookup is skipped.
        return ids.isEmpty() ? Map.of() : nextgenDocumentRepository.findNamesByIds(ids);
    }

    /** The latest content of a document, when it has any. */
    private Optional<String> latestContent(Integer documentId) {
        // A document with no version, or whose latest content is blank, counts as having no
        // content.
        return versionRepository.getLatestDocumentVersion(documentId)
                .map(NextGenDocumentVersionRepository.NextgenDocumentVersionWithScoringFlag::version)
                .map(version -> version.getContent())
                .filter(StringUtils::isNotBlank);
    }

    /**
     * Creates a document of the owner from outline HTML; the latest version keeps the HTML as
     * written (headings tagged with their sections).
     */
    private DocumentEditor createDocument(OutlineOwnerType ownerType, Integer ownerId, Integer workspaceId, String title,
                                          String html, DocumentEditorSourceEnum source) {
        String username = ContextManager.getContext().getUsername();
        try {
            // The HTML is turned into .docx bytes for the upload and is also kept as the latest
            // version just below.
            byte[] docx = DocumentEditorUtil.convertHtmlToDocxBytes(html);
            DocumentEditor document = documentEditors.forOwner(ownerType).createUploadedDocument(workspaceId, ownerId,
                    title, html, docx, source == null ? DocumentEditorSourceEnum.VT_EDITOR : source);
            saveHtmlVersion(document.getId(), html, null, username);
            return document;
        } catch (Exception e) {
            throw new IllegalStateException("Could not create the document '" + title + "'", e);
        }
    }

    private void saveHtmlVersion(Integer documentId, String html, String comment, String username) {
        // The next version number is the latest plus one, or 1 for a document with no version yet.
        int next = versionRepository.getLatestVersionNumber(documentId).orElse(0) + 1;
        // The size is the HTML's UTF-8 byte count and the hash is its SHA-256 hex. These versions
        // are always recorded with the VT_EDITOR source, whatever source the document had.
        versionRepository.createSaveNewNextGenDocumentVersion(documentId, next, html, comment, username,
                html.getBytes(StandardCharsets.UTF_8).length, DocumentEditorUtil.sha256Hex(html),
                DocumentEditorSourceEnum.VT_EDITOR);
    }

    private JSONB toJsonb(Object value) {
        // A null value leaves the JSON column null rather than storing a JSON null.
        if (value == null) {
            return null;
        }
        try {
            return JSONB.valueOf(objectMapper.writeValueAsString(value));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not serialise outline data", e);
        }
    }

    private <T> T fromJsonb(JSONB json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            // Unreadable JSON is logged and read as null, so one bad column does not fail the
            // whole response.
            return objectMapper.readValue(json.data(), type);
        } catch (JsonProcessingException e) {
            log.warn("Unreadable outline JSON ({}): {}", type.getSimpleName(), e.getMessage());
            return null;
        }
    }

    private <T> T fromJsonb(JSONB json, TypeReference<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return objectMapper.readValue(json.data(), type);
        } catch (JsonProcessingException e) {
            log.warn("Unreadable outline JSON: {}", e.getMessage());
            return null;
        }
    }

    private String failedPayload(OutlineFailure failure) {
        // The FAILED event's payload is a JSON object with "errorCode" and "message". If
        // serialisation fails, the bare user message is sent instead.
        Map<String, String> payload = new HashMap<>();
        payload.put("errorCode", failure.errorCode().name());
        payload.put("message", failure.userMessage());
        try {
            return objectMapper.writeValueAsString(payload);
        } catch (JsonProcessingException e) {
            return failure.userMessage();
        }
    }
}
