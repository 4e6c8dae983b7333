/*
 * Fills the staged-extraction part of an outline response, and the outline's staged documents
 * decide whether anything happens at all. The same document list also feeds the later steps. From
 * it the code resolves file names in one batch lookup, then attaches mapped requirements, section
 * links, a gate state chosen from the processing status, and a reuse date taken from the
 * extraction cache. Every repository read is scoped by both outline id and workspace id. The only
 * shared state is the caller's builder, whose fields are only ever set here and never cleared.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineClarification;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineDocument;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineItemRequirement;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.proposaloutline.dto.ClarificationGate;
import com.calvitra.proposaloutline.dto.OutlineGateStateDto;
import com.calvitra.proposaloutline.dto.OutlineSourceDocumentDto;
import com.calvitra.proposaloutline.dto.ProcessingStatus;
import com.calvitra.proposaloutline.dto.ProposalOutlineResponseDto;
import com.calvitra.proposaloutline.repository.OutlineExtractionCacheRepository;
import com.calvitra.proposaloutline.repository.OutlineRunRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineClarificationRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineDocumentRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineItemRequirementRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineRequirementRepository;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Enriches an outline response DTO with the staged extraction state — the source documents, the requirements, the
 * section-to-requirement links, the current clarification gate and the reuse date — when, and only when, staged
 * documents exist for the outline. A no-op otherwise.
 */
@Service
@AllArgsConstructor
public class StagedOutlineResponseEnricher {

    private final ProposalOutlineDocumentRepository documentRepository;
    private final ProposalOutlineRequirementRepository requirementRepository;
    private final ProposalOutlineClarificationRepository clarificationRepository;
    private final OutlineRequirementDtoMapper dtoMapper;
    private final OutlineRunRepository runRepository;
    private final OutlineExtractionCacheRepository cacheRepository;
    /**
     * Supplies display names for the staged documents, keyed by nextgen document id.
     */
    private final NextgenDocumentRepository nextgenDocumentRepository;
    /**
     * Reads the section-to-requirement link rows that become the sectionRequirementIds map.
     */
    private final ProposalOutlineItemRequirementRepository linkRepository;

    /**
     * Populates the staged fields on the response builder. No-op when the outline has no staged documents.
     */
    public void enrich(
            ProposalOutlineResponseDto.ProposalOutlineResponseDtoBuilder builder,
            Integer outlineId,
            String processingStatus,
            Integer workspaceId
    ) {
        // Whether this list is empty is the only gate for every enrichment step below.
        List<ProposalOutlineDocument> documents = documentRepository.findByOutlineId(outlineId, workspaceId);
        if (documents.isEmpty()) {
            // No staged documents — leave the builder untouched.
            return;
        }

        // Names are fetched once for all documents, and a document whose id has no entry in the
        // returned map gets a null fileName.
        Map<Integer, String> fileNames = documentNames(documents);
        // Output order follows the order in which the repository returns the documents.
        builder.outlineDocuments(documents.stream()
                .map(document -> toDocumentDto(document, fileNames.get(document.getNextgenDocumentId())))
                .toList());

        builder.requirements(dtoMapper.toDtos(workspaceId,
                requirementRepository.findByOutlineId(outlineId, workspaceId)));

        builder.sectionRequirementIds(sectionRequirementIds(outlineId, workspaceId));

        // The gate state is set only while the status is one of the two awaiting-review values, so
        // any other status leaves gateState unset on the builder.
        currentGate(processingStatus)
                .ifPresent(gate -> builder.gateState(buildGateState(outlineId, workspaceId, gate)));

        // Passes the documents already loaded, so the cache lookup covers the same set that is
        // shown in outlineDocuments.
        reuseDate(outlineId, workspaceId, documents).ifPresent(builder::extractionReusedFrom);
    }

    /** When the latest run reused documents, the earliest cached extraction date for the documents; empty otherwise. */
    private Optional<OffsetDateTime> reuseDate(
            Integer outlineId,
            Integer workspaceId,
            List<ProposalOutlineDocument> documents
    ) {
        // No latest run, or a run whose reusedDocuments is null or zero, counts as not reused; for
        // example, reusedDocuments = 3 gives true.
        boolean reused = runRepository.findLatestWithReuseByOutlineId(outlineId, workspaceId)
                .map(run -> run.getReusedDocuments() != null && run.getReusedDocuments() > 0)
                .orElse(false);
        if (!reused) {
            // Nothing was reused by the latest run.
            return Optional.empty();
        }
        // Earliest cache stamp across the current document set, not the date of this run.
        return cacheRepository.findEarliestFirstExtracted(
                documents.stream().map(ProposalOutlineDocument::getNextgenDocumentId).toList(),
                workspaceId);
    }

    /** The gate the outline is currently locked at, derived from the processing status; empty otherwise. */
    private Optional<ClarificationGate> currentGate(String processingStatus) {
        // The constant is on the left of equals, so a null or unrecognised status compares false
        // and falls through to empty.
        if (ProcessingStatus.AWAITING_TYPE_REVIEW.toDbString().equals(processingStatus)) {
            return Optional.of(ClarificationGate.TYPE_REVIEW);
        }
        if (ProcessingStatus.AWAITING_REQ_REVIEW.toDbString().equals(processingStatus)) {
            return Optional.of(ClarificationGate.REQ_REVIEW);
        }
        return Optional.empty();
    }

    /**
     * Builds the gate state from the stored clarification rounds for one gate: the gate name, the
     * current round number, the block data and whether that round was answered.
     */
    private OutlineGateStateDto buildGateState(Integer outlineId, Integer workspaceId, ClarificationGate gate) {
        List<ProposalOutlineClarification> rounds =
                clarificationRepository.findByOutlineIdAndGate(outlineId, workspaceId, gate);
        if (rounds.isEmpty()) {
            // With no rounds yet, the round and block are null and answered is false.
            return new OutlineGateStateDto(gate.name(), null, null, false);
        }
        // The last round returned is the current one.
        ProposalOutlineClarification latest = rounds.get(rounds.size() - 1);
        // Answered becomes true once answeredAt is stamped, and a null block yields null data
        // instead of a dereference.
        return new OutlineGateStateDto(gate.name(), latest.getRound(),
                latest.getBlock() != null ? latest.getBlock().data() : null,
                latest.getAnsweredAt() != null);
    }

    /** Section-to-requirement links grouped by section. */
    private Map<Integer, List<Integer>> sectionRequirementIds(Integer outlineId, Integer workspaceId) {
        // LinkedHashMap keeps sections in the order of their first link in the result; for
        // example, links (5,10), (7,11), (5,12) give {5=[10,12], 7=[11]}.
        Map<Integer, List<Integer>> bySection = new LinkedHashMap<>();
        for (ProposalOutlineItemRequirement link : linkRepository.findByOutlineId(outlineId, workspaceId)) {
            bySection.computeIfAbsent(link.getOutlineItemId(), id -> new ArrayList<>()).add(link.getRequirementId());
        }
        return bySection;
    }

    /**
     * Null nextgen ids are filtered out before the batch name lookup.
     */
    private Map<Integer, String> documentNames(List<ProposalOutlineDocument> documents) {
        return nextgenDocumentRepository.findNamesByIds(documents.stream()
                .map(ProposalOutlineDocument::getNextgenDocumentId)
                .filter(Objects::nonNull)
                .toList());
    }

    /**
     * isPrimary and userConfirmed are nullable Booleans, and a null maps to false.
     */
    private OutlineSourceDocumentDto toDocumentDto(ProposalOutlineDocument document, String fileName) {
        return new OutlineSourceDocumentDto(
                document.getId(),
                document.getNextgenDocumentId(),
                fileName,
                document.getDocTypeLabel(),
                document.getDocTypeKey(),
                document.getConfidence(),
                Boolean.TRUE.equals(document.getIsPrimary()),
                Boolean.TRUE.equals(document.getUserConfirmed()));
    }
}
