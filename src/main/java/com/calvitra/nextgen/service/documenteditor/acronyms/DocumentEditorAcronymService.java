/*
 * Serves the document editor's acronym panel for one document version. It first checks that the
 * document belongs to the requested entity in the current workspace, then loads the version and
 * resolves the entity's effective style guide. The stored scan JSON is decoded with a lenient
 * mapper, and a decoding error becomes a failure result instead of an exception. A usable result
 * passes through InconsistentAcronymView, then the null-status strip, then AcronymResultFilter
 * with the enabled checks. The guide summary is returned in every case, even when the acronym list
 * is empty.
 */
package com.calvitra.nextgen.service.documenteditor.acronyms;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentVersion;
import com.calvitra.nextgen.dto.scoring.DocAcronymIgnoreListDto;
import com.calvitra.nextgen.dto.scoring.DocAcronymStyleGuideDto;
import com.calvitra.nextgen.dto.scoring.DocAcronymsResponseDto;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.exception.ScoringEntityNotFoundException;
import com.calvitra.nextgen.exception.ScoringNotAvailableException;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.styleguide.enums.ProofingCheck;
import com.calvitra.styleguide.exception.StyleGuideEntityNotFoundException;
import com.calvitra.styleguide.exception.StyleGuideNotFoundException;
import com.calvitra.styleguide.service.EffectiveStyleGuide;
import com.calvitra.styleguide.service.StyleGuideResolver;
import com.calvitra.vtapi.model.AcronymInputFingerprint;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Reads the acronym result stored against a document version and re-shapes it into the payload the editor
 * renders. If nothing is stored yet the view is reported {@code available: false}, distinct from a stored failure.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DocumentEditorAcronymService {

    private final ContextManagerService contextManagerService;
    private final NextGenDocumentVersionRepository versionRepository;
    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final StyleGuideResolver styleGuideResolver;

    // Tolerates unknown properties in the stored JSON and reads unknown enum values (e.g. ProofingCheck) as null.
    private final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);

    /**
     * Throws DocumentNotFoundException for a document outside the entity, IllegalArgumentException
     * for a missing version, and the scoring exceptions from resolveGuide; otherwise it always
     * returns a response, with available false when nothing is stored or the stored scan failed.
     */
    public DocAcronymsResponseDto getAcronyms(int entityId, DocumentEntityType entityType, int docId, int versionId)
            throws DocumentNotFoundException {
        // Runs before the version lookup, so the version data of a document that is not the
        // entity's is never read.
        verifyDocumentBelongsToEntity(entityId, entityType, docId);

        // Keyed by both ids, so a versionId that belongs to another document is treated as not
        // found.
        NextgenDocumentVersion version = versionRepository.getVersionWithAcronymData(versionId, docId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Version not found: docId=" + docId + ", versionId=" + versionId));

        // Resolved before the stored result is examined because the unavailable responses also
        // carry the guide summary.
        EffectiveStyleGuide guide = resolveGuide(entityId, entityType);
        Optional<AcronymScanResult> stored = readStoredResult(version);

        // No result has been stored for this version yet.
        if (stored.isEmpty()) {
            return unavailable(guide, false);
        }
        // The stored result records a failed scan.
        if (stored.get().failed()) {
            return unavailable(guide, true);
        }

        // Order matters: grouping runs on the raw stored rows, null statuses are then stripped
        // from every row including group rows, and the check filter runs last; ignoredCount comes
        // from the stored scan, not the guide.
        return DocAcronymsResponseDto.builder()
                .available(true)
                .acronyms(AcronymResultFilter.filter(
                        withoutUnknownStatuses(inconsistentView(stored.get(), guide)), guide.enabledChecks()))
                .styleGuide(toStyleGuideDto(guide, stored.get().ignoredCount()))
                // The stored result may not match the guide's current acronym ignore terms.
                .settingsUpdated(AcronymInputFingerprint.isStale(version.getAcronymFingerprint(), guide.acronymIgnoreTerms()))
                .build();
    }

    /**
     * With INCONSISTENT_FORM enabled, form rows covered by the stored inconsistent groups are replaced by the
     * grouped rows; otherwise the stored acronym list passes through unchanged.
     */
    private static List<ScannedAcronym> inconsistentView(AcronymScanResult stored, EffectiveStyleGuide guide) {
        return InconsistentAcronymView.apply(stored,
                guide.enabledChecks().contains(ProofingCheck.INCONSISTENT_FORM));
    }

    /**
     * Shared by the no-result and failed cases: empty list, ignoredCount 0 and settingsUpdated
     * false, so staleness is only reported alongside a real result.
     */
    private static DocAcronymsResponseDto unavailable(EffectiveStyleGuide guide, boolean failed) {
        return DocAcronymsResponseDto.builder()
                .available(false)
                .failed(failed)
                .acronyms(List.of())
                .styleGuide(toStyleGuideDto(guide, 0))
                .settingsUpdated(false)
                .build();
    }

    /**
     * Decodes the stored result. Empty when nothing is stored; a stored result that cannot be read is reported
     * as {@link AcronymScanResult#failure()} so the user gets the error state.
     */
    private Optional<AcronymScanResult> readStoredResult(NextgenDocumentVersion version) {
        // A null acronym result is the only path that yields an empty Optional, which getAcronyms
        // reports as not failed.
        if (version.getAcronymResult() == null) {
            return Optional.empty();
        }
        try {
            // Only JsonProcessingException is caught here; the failed() flag of a result that
            // decodes is checked by the caller.
            return Optional.of(objectMapper.readValue(version.getAcronymResult().data(), AcronymScanResult.class));
        } catch (JsonProcessingException e) {
            log.warn("Stored acronym result for versionId={} could not be read; reporting the acronym check as "
                    + "failed", version.getId(), e);
            return Optional.of(AcronymScanResult.failure());
        }
    }

    /**
     * Returns a copy of {@code acronyms} without null statuses: unknown {@link ProofingCheck} values are read as
     * null and would break serialization of the response, so they are dropped and each entry keeps its known
     * statuses.
     */
    private static List<ScannedAcronym> withoutUnknownStatuses(List<ScannedAcronym> acronyms) {
        // Uses the six-argument constructor so a group row keeps its forms; every other field
        // passes through as is.
        return acronyms.stream()
                .map(acronym -> new ScannedAcronym(acronym.acronym(), acronym.definition(),
                        knownStatuses(acronym.statuses()), acronym.occurrences(), acronym.expansions(),
                        acronym.forms()))
                .toList();
    }

    private static Set<ProofingCheck> knownStatuses(Set<ProofingCheck> statuses) {
        // An EnumSet holds the statuses in enum declaration order whatever the input order.
        // Example: {null, INCONSISTENT_FORM} becomes {INCONSISTENT_FORM}, and an all-null set
        // becomes empty.
        Set<ProofingCheck> known = EnumSet.noneOf(ProofingCheck.class);
        statuses.stream().filter(Objects::nonNull).forEach(known::add);
        return known;
    }

    private static DocAcronymStyleGuideDto toStyleGuideDto(EffectiveStyleGuide guide, int ignoredCount) {
        // The ignore lists are sent twice, as plain names and as id-and-name pairs, both in the
        // guide's list order.
        return DocAcronymStyleGuideDto.builder()
                .name(guide.name())
                .defaultGuide(guide.isDefault())
                .workspaceDefaultFallback(guide.isWorkspaceDefaultFallback())
                .acronymIgnoreListNames(guide.acronymIgnoreLists().stream()
                        .map(EffectiveStyleGuide.ListRef::name).toList())
                .acronymIgnoreLists(guide.acronymIgnoreLists().stream()
                        .map(list -> new DocAcronymIgnoreListDto(list.id(), list.name())).toList())
                .acronymIgnoreListEnabled(guide.isAcronymIgnoreListEnabled())
                .ignoredCount(ignoredCount)
                .build();
    }

    private EffectiveStyleGuide resolveGuide(int entityId, DocumentEntityType entityType) {
        // The workspace id comes from the request context, not from the caller's arguments.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        try {
            return styleGuideResolver.forDocumentEntity(entityType, entityId, workspaceId);
        } catch (StyleGuideEntityNotFoundException e) {
            // The two resolver failures map to different scoring exceptions; the first keeps the
            // original as its cause, the second carries only its message.
            throw new ScoringEntityNotFoundException(entityType, entityId, e);
        } catch (StyleGuideNotFoundException e) {
            throw new ScoringNotAvailableException("Style guide not available for entityId=" + entityId
                    + ", entityType=" + entityType + ": " + e.getMessage());
        }
    }

    private void verifyDocumentBelongsToEntity(int entityId, DocumentEntityType entityType, int docId)
            throws DocumentNotFoundException {
        // Loads every document id of the entity in the current workspace and checks membership
        // with List.contains. Example: ids [4, 9] with docId 7 throws DocumentNotFoundException.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        List<Integer> entityDocIds = nextgenDocumentRepository.findDocumentIdsByEntityIdAndType(entityId, entityType, workspaceId);
        if (!entityDocIds.contains(docId)) {
            throw new DocumentNotFoundException(
                    "Document not found: docId=" + docId + " for entityId=" + entityId + ", entityType=" + entityType);
        }
    }
}
