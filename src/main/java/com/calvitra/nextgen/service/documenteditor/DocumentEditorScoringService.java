/*
 * Turns stored scan results for document versions into the scoring responses used by the document
 * editor: a one-version summary, a paginated list of paragraph issues, and a readability list
 * covering every document of an entity. Every public entry point first scopes its work to the
 * workspace held in the request context, either by checking that the docId is among the entity's
 * documents or by listing only that entity's documents. The scan JSON on a version is parsed with
 * the shared ObjectMapper and then mapped field by field into DTOs. The style guide in effect
 * decides the thresholds, which issue groups are hidden, whether watchwords are reported, and
 * whether the stored settings fingerprint is now stale. HeadlineScores holds the derived
 * percentage figures so the summary and the list view compute them the same way.
 */
package com.calvitra.nextgen.service.documenteditor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentVersion;
import com.calvitra.entity.Context;
import com.calvitra.nextgen.dto.scoring.DocAdverbDto;
import com.calvitra.nextgen.dto.scoring.DocDictionaryEntryDto;
import com.calvitra.nextgen.dto.scoring.DocHiddenVerbDto;
import com.calvitra.nextgen.dto.scoring.DocIssuesResponseDto;
import com.calvitra.nextgen.dto.scoring.DocLongSentenceDto;
import com.calvitra.nextgen.dto.scoring.DocLongWordDto;
import com.calvitra.nextgen.dto.scoring.DocParagraphItemDto;
import com.calvitra.nextgen.dto.scoring.DocParagraphStatsDto;
import com.calvitra.nextgen.dto.scoring.DocPassiveDto;
import com.calvitra.nextgen.dto.scoring.DocProofingIssueDto;
import com.calvitra.nextgen.dto.scoring.DocScanDateDto;
import com.calvitra.nextgen.dto.scoring.DocScanStatsDerivedDto;
import com.calvitra.nextgen.dto.scoring.DocScanStatsDto;
import com.calvitra.nextgen.dto.scoring.DocStyleGuideDto;
import com.calvitra.nextgen.dto.scoring.DocSummaryResponseDto;
import com.calvitra.nextgen.dto.scoring.DocThresholdsDto;
import com.calvitra.nextgen.dto.scoring.DocWatchWordResultsDto;
import com.calvitra.nextgen.dto.scoring.DocWatchwordHitDto;
import com.calvitra.nextgen.dto.scoring.DocWhiteListResultsDto;
import com.calvitra.nextgen.dto.scoring.DocumentReadabilityScoreDto;
import com.calvitra.nextgen.dto.scoring.DocumentReadabilityViewResponseDto;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.exception.ScoringEntityNotFoundException;
import com.calvitra.nextgen.exception.ScoringNotAvailableException;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.service.documenteditor.proofing.HiddenIssueTypes;
import com.calvitra.nextgen.service.documenteditor.proofing.ProofingIssueMapper;
import com.calvitra.settings.dto.ReadabilityThresholdSettings;
import com.calvitra.styleguide.enums.ProofingCheck;
import com.calvitra.styleguide.exception.StyleGuideEntityNotFoundException;
import com.calvitra.styleguide.exception.StyleGuideNotFoundException;
import com.calvitra.styleguide.service.EffectiveStyleGuide;
import com.calvitra.styleguide.service.StyleGuideResolver;
import com.calvitra.vtapi.model.AcronymInputFingerprint;
import com.calvitra.vtapi.model.LongSentence;
import com.calvitra.vtapi.model.ParagraphAnalysis;
import com.calvitra.vtapi.model.ScanInputFingerprint;
import com.calvitra.vtapi.model.ScanResult;
import com.calvitra.vtapi.model.SentenceStats;
import com.calvitra.vtapi.model.WatchwordSummary;
import com.calvitra.vtapi.model.WhitelistSummary;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Reads stored scan results for document versions and maps them to the scoring response DTOs.
 *
 * Tenancy: every docId is verified to belong to the entity in the caller's workspace before its
 * scan is read, so a known id from another workspace resolves as not-found rather than leaking
 * another tenant's data.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DocumentEditorScoringService {

    /**
     * Supplies the request context; the workspace id and username always come from here, never
     * from the method arguments.
     */
    private final ContextManagerService contextManagerService;
    private final NextGenDocumentVersionRepository versionRepository;
    private final NextgenDocumentParagraphRepository paragraphRepository;
    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final StyleGuideResolver styleGuideResolver;
    /**
     * Used only to rebuild the current scan options, so that their fingerprint can be compared
     * with the one stored on a version.
     */
    private final ScanOptionsFactory scanOptionsFactory;
    // Jdk8 module handles java.util.Optional.
    private ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .registerModule(new Jdk8Module());

    // ---------------------------------------------------------------------------
    // Document Summary
    // ---------------------------------------------------------------------------

    public DocSummaryResponseDto getSummary(int entityId, DocumentEntityType entityType, int docId, int versionId)
            throws SQLException, JsonProcessingException, DocumentNotFoundException {
        // Reached only after the caller has chosen the entity, so the ownership check below is the
        // first thing that can fail.
        log.debug("getSummary: entityId[{}], entityType[{}],  docId[{}], versionId[{}]", entityId, entityType, docId, versionId);

        // The document must belong to the entity, otherwise a known docId from another
        // entity/workspace is reported not-found.
        verifyDocumentBelongsToEntity(entityId, entityType, docId);

        // Fetch the version that belongs to this document with its scan data;
        // a versionId that does not belong to docId resolves to empty and is reported as not found.
        NextgenDocumentVersion version = versionRepository
                .getVersionWithScanData(versionId, docId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Version not found: docId=" + docId + ", versionId=" + versionId));

        // A version that exists but has not been scanned yet is reported as unavailable rather
        // than not found, so callers can tell the two cases apart.
        if (version.getVtScanResult() == null) {
            throw new ScoringNotAvailableException("Scan result not available for versionId=" + versionId);
        }

        // The document row supplies the title and the fallback language; it is fetched only after
        // the ownership and scan checks have passed.
        NextgenDocument doc = nextgenDocumentRepository.fetchNextgenDocument(docId);
        // Unlike the previous-version read below, a parse failure here propagates as
        // JsonProcessingException, because without the current scan there is nothing to summarise.
        ScanResult scanResult = objectMapper.readValue(version.getVtScanResult().data(), ScanResult.class);
        if (scanResult.stats() == null) {
            throw new ScoringNotAvailableException("Scan stats not available for versionId=" + versionId);
        }
        // The scan's own language wins; a null or blank value falls back to the language detected
        // on the document, e.g. scan "" and document "en" gives "en".
        String language = StringUtils.isBlank(scanResult.language()) ? doc.getLanguageDetected() : scanResult.language();
        // Resolving the guide can throw ScoringEntityNotFoundException or
        // ScoringNotAvailableException, which aborts the summary after the scan has already been
        // parsed.
        EffectiveStyleGuide guide = resolveGuide(entityId, entityType);

        // The count comes from the paragraph table for this document, not from the paragraphs list
        // inside the scan JSON, so the two sources can differ.
        int paragraphCount = paragraphRepository.countParagraphsByDocumentIds(List.of(docId));

        // Read the previous version's stats. An error here must not fail the whole summary.
        Optional<ScanResult> prevScan = versionRepository.getPreviousVersionScanResult(docId, version.getVersionNumber())
                .filter(v -> v.getVtScanResult() != null)
                .map(v -> readScan(v.getVtScanResult().data(), docId))
                .filter(p -> p.stats() != null);

        // Score deltas: current minus previous (0 when there is no previous version)
        HeadlineScores current = HeadlineScores.of(scanResult.stats());
        // Falling back to the current scores makes every delta exactly 0 for a first version or an
        // unreadable previous scan; e.g. readability 62.0 with no previous gives readabilityDelta
        // 0.0, not 62.0.
        HeadlineScores previous = prevScan
                .map(p -> HeadlineScores.of(p.stats()))
                .orElse(current);

        // Version numbers start at 1, so any higher number is treated as a revision; isOriginal
        // and revisionExists are both derived from this single flag.
        boolean isRevision = version.getVersionNumber() > 1;

        // A missing scan id is reported as 0. Watchwords are passed as null when the style guide
        // disables that check, which yields the empty watchword block instead of the scan's hits.
        return DocSummaryResponseDto.builder()
                .scanId(version.getVtScanId() != null ? version.getVtScanId() : 0)
                .scanStats(toScanStatsDto(scanResult.stats(), language))
                .language(language)
                .title(doc.getName())
                .scanDate(toScanDateDto(version.getLastModifiedAt()))
                .xhtml(version.getContent())
                .isRevision(isRevision)
                .isOriginal(!isRevision)
                .revisionExists(isRevision)
                .paragraphCount(paragraphCount)
                .thresholds(toThresholdsDto(guide.thresholds()))
                .watchWordResults(toWatchWordResultsDto(guide.isEnabled(ProofingCheck.WATCHWORDS)
                        ? scanResult.watchwords() : null))
                .whiteListResults(toWhiteListResultsDto(scanResult.whitelist()))
                .scanStatsDerived(DocScanStatsDerivedDto.builder()
                        .longSentencePercentage(current.longSentencePercentage())
                        .passiveVoicePercentage(current.passiveVoicePercentage())
                        .readability(current.readability())
                        .gradeLevel(current.gradeLevel())
                        .readabilityDelta(current.readability() - previous.readability())
                        .passiveVoiceDelta(current.passiveVoicePercentage() - previous.passiveVoicePercentage())
                        .gradeLevelDelta(current.gradeLevel() - previous.gradeLevel())
                        .longSentenceDelta(current.longSentencePercentage() - previous.longSentencePercentage())
                        .build())
                .documentId(docId)
                .settingsUpdated(settingsUpdated(version.getStyleGuideFingerprint(), guide))
                .acronymSettingsUpdated(AcronymInputFingerprint.isStale(
                        version.getAcronymFingerprint(), guide.acronymIgnoreTerms()))
                .styleGuide(toStyleGuideDto(guide))
                .build();
    }

    // ---------------------------------------------------------------------------
    // Document Issues (paragraph-level, paginated)
    // ---------------------------------------------------------------------------

    public DocIssuesResponseDto getIssues(int entityId, DocumentEntityType entityType, int docId, int versionId,
                                          int offset, int pageSize, int minWordCount)
            throws JsonProcessingException, DocumentNotFoundException {
        // Logs every paging input, since offset, pageSize and minWordCount together decide what
        // the caller sees.
        log.debug("DocIssuesResponseDto#getIssues:  entityId[{}], entityType[{}], docId[{}], versionId[{}], offset[{}], pageSize[{}], minWordCount[{}]",
                entityId, entityType, docId, versionId, offset, pageSize, minWordCount);

        // The same workspace-scoped ownership check as the summary, so a foreign docId fails
        // before any version is read.
        verifyDocumentBelongsToEntity(entityId, entityType, docId);

        // The version lookup is keyed by both ids, so a versionId taken from another document
        // resolves to empty and is reported as not found.
        NextgenDocumentVersion version = versionRepository
                .getVersionWithScanData(versionId, docId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Version not found: docId=" + docId + ", versionId=" + versionId));

        // Checked before parsing, so an unscanned version never reaches the paragraph mapping
        // below.
        if (version.getVtScanResult() == null) {
            throw new ScoringNotAvailableException("Scan result not available for versionId=" + versionId);
        }

        // Hidden-issue policy: drop the check groups the style guide disables from every
        // paragraph's stats.
        List<String> hiddenIssueTypes = HiddenIssueTypes.of(resolveEnabledChecks(entityId, entityType));

        // The enabled checks are resolved before the JSON is parsed, so a missing entity fails
        // without paying for deserialisation.
        ScanResult scanResult = objectMapper.readValue(version.getVtScanResult().data(), ScanResult.class);

        // Findings are grouped once for the whole scan, keyed by a Long per paragraph, and then
        // looked up for each paragraph during mapping instead of being rescanned each time.
        Map<Long, List<ProofingIssueMapper.FindingOccurrence>> findingsByParagraph = ProofingIssueMapper.fanOutFindings(scanResult.proofingFindings());

        // Filtering happens before paging, so paragraphs below minWordCount are dropped from the
        // totals as well as from the pages; sorting by index gives a stable order for offset-based
        // paging. Every paragraph is expected to carry stats here.
        List<ParagraphAnalysis> all = scanResult.paragraphs().stream()
                .filter(p -> p.stats().wordCount() >= minWordCount)
                .sorted(Comparator.comparingInt(ParagraphAnalysis::index))
                .toList();

        // total is the filtered count, e.g. 40 paragraphs of which 25 meet minWordCount gives
        // total 25.
        int total = all.size();
        // A pageSize of zero or less means no paging: the limit becomes the filtered total and the
        // whole list is returned in one page.
        long limit = pageSize > 0 ? pageSize : total;
        // An offset past the end simply yields an empty page; e.g. offset 30 with total 25 gives
        // no items, and last is still true because 30 + 0 >= 25.
        List<ParagraphAnalysis> page = all.stream().skip(offset).limit(limit).toList();

        // Each paragraph is fully mapped first and only then stripped of the hidden issue groups,
        // so the mapper itself never has to know the style guide.
        List<DocParagraphItemDto> items = page.stream()
                .map(para -> toVisibleParagraphItemDto(para, findingsByParagraph, hiddenIssueTypes))
                .toList();

        // Same rule as the limit above: a non-positive pageSize is treated as one page holding
        // everything.
        int effectivePageSize = pageSize > 0 ? pageSize : total;
        // Rounds up so a partial last page counts, e.g. total 25 with pageSize 10 gives ceil(2.5)
        // = 3; if there are no paragraphs and no pageSize, the effective size is 0 and totalPages
        // falls back to 1.
        int totalPages = effectivePageSize > 0 ? (int) Math.ceil((double) total / effectivePageSize) : 1;
        // Integer division means an offset that is not a multiple of the page size still maps to a
        // page, e.g. offset 15 with size 10 reports page 1.
        int pageNumber = effectivePageSize > 0 ? offset / effectivePageSize : 0;

        // size echoes the requested pageSize, which may be 0 or negative, rather than the
        // effective size used for the maths above; first depends only on offset being 0.
        return DocIssuesResponseDto.builder()
                .content(items)
                .totalElements(total)
                .totalPages(totalPages)
                .number(pageNumber)
                .size(pageSize)
                .numberOfElements(items.size())
                .first(offset == 0)
                .last(offset + items.size() >= total)
                .empty(items.isEmpty())
                .build();
    }

    /**
     * Builds the complete paragraph item and then passes its stats to HiddenIssueTypes.hide, so
     * the item returned has had the disabled check groups removed in place.
     */
    private DocParagraphItemDto toVisibleParagraphItemDto(ParagraphAnalysis para,
            Map<Long, List<ProofingIssueMapper.FindingOccurrence>> findingsByParagraph, List<String> hiddenIssueTypes) {
        DocParagraphItemDto item = toParagraphItemDto(para, findingsByParagraph);
        HiddenIssueTypes.hide(item.getParagraphStats(), hiddenIssueTypes);
        return item;
    }

    // ---------------------------------------------------------------------------
    // Style guide resolution
    // ---------------------------------------------------------------------------

    /**
     * Resolves the style guide in effect for the document entity, mapping resolver errors to
     * scoring exceptions.
     */
    private EffectiveStyleGuide resolveGuide(int entityId, DocumentEntityType entityType) {
        // The workspace comes from the current context, so the same entity id resolves against the
        // caller's own workspace only.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        try {
            return styleGuideResolver.forDocumentEntity(entityType, entityId, workspaceId);
        } catch (StyleGuideEntityNotFoundException e) {
            // An unknown entity becomes a scoring-level not-found exception that keeps the
            // original as its cause.
            throw new ScoringEntityNotFoundException(entityType, entityId, e);
        } catch (StyleGuideNotFoundException e) {
            // A missing style guide makes scoring unavailable rather than not found; the
            // resolver's message is appended for diagnosis.
            throw new ScoringNotAvailableException(
                    "Style guide not available for entityId=" + entityId + ", entityType=" + entityType + ": " + e.getMessage());
        }
    }

    /**
     * Resolves the enabled proofing checks in effect for the document entity — used to hide the
     * checks a style guide has disabled from the issues views.
     */
    private Set<ProofingCheck> resolveEnabledChecks(int entityId, DocumentEntityType entityType) {
        // Same context-scoped workspace as resolveGuide, so both resolvers see the same entity.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        try {
            // Only the set of enabled checks is needed for the issues view, so the full guide is
            // not resolved here.
            return styleGuideResolver.enabledChecksForDocumentEntity(entityType, entityId, workspaceId);
        } catch (StyleGuideEntityNotFoundException e) {
            throw new ScoringEntityNotFoundException(entityType, entityId, e);
        }
    }

    /**
     * Compares the fingerprint of the scan options stored with the version against the current
     * effective options. Returns false for versions with no stored fingerprint.
     */
    private boolean settingsUpdated(String storedFingerprint, EffectiveStyleGuide guide) {
        // A version with no stored fingerprint is never reported as stale.
        if (storedFingerprint == null) {
            return false;
        }
        // The username is part of the scan options input, so the same guide can produce a
        // different fingerprint for a different user.
        Context context = contextManagerService.getContext();
        // Rebuilds the options the scanner would receive now and fingerprints them the same way as
        // at scan time; any change in guide, workspace or user inputs makes the strings differ and
        // the result true.
        String current = ScanInputFingerprint.of(scanOptionsFactory.build(
                guide, context.getWorkspaceId(), context.getUsername()));
        return !storedFingerprint.equals(current);
    }

    /**
     * Project an {@link EffectiveStyleGuide} to the scoring document's style guide result.
     */
    private DocStyleGuideDto toStyleGuideDto(EffectiveStyleGuide guide) {
        // Hidden issue types here come from the full guide, matching the groups the issues view
        // strips through resolveEnabledChecks.
        return DocStyleGuideDto.builder()
                .name(guide.name())
                .defaultGuide(guide.isDefault())
                .workspaceDefaultFallback(guide.isWorkspaceDefaultFallback())
                .language(guide.language())
                .watchwordListNames(names(guide.watchwordLists()))
                .readabilityIgnoreListNames(names(guide.readabilityIgnoreLists()))
                .hyphenationExceptionListNames(names(guide.hyphenationExceptionLists()))
                .readabilityIgnoreListEnabled(guide.isReadabilityIgnoreListEnabled())
                .hyphenationExceptionListEnabled(guide.isHyphenationExceptionListEnabled())
                .hiddenIssueTypes(HiddenIssueTypes.of(guide))
                .build();
    }

    /**
     * Names are sorted case-insensitively so display order does not depend on capitalisation, e.g.
     * ["beta", "Alpha"] becomes ["Alpha", "beta"].
     */
    private static List<String> names(List<EffectiveStyleGuide.ListRef> lists) {
        return lists.stream()
                .map(EffectiveStyleGuide.ListRef::name)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    // ---------------------------------------------------------------------------
    // Mappers
    // ---------------------------------------------------------------------------

    private DocParagraphItemDto toParagraphItemDto(ParagraphAnalysis para,
                                                   Map<Long, List<ProofingIssueMapper.FindingOccurrence>> findingsByParagraph) {
        // Fully qualified because this ProofingCheck shares its simple name with the imported
        // style guide enum; the map is keyed by check, and a check with no findings simply has no
        // entry, so get returns null.
        Map<com.calvitra.nextgen.service.documenteditor.proofing.ProofingCheck, List<DocProofingIssueDto>> proofing =
                ProofingIssueMapper.map(para, findingsByParagraph);

        // Unlike the other issue groups, long words always produce a list, empty when there are
        // none, and the scan is expected to supply a non-null list.
        List<DocLongWordDto> longWords = para.longWords().stream()
                .map(lw -> DocLongWordDto.builder()
                        .ignored(false)
                        .issueType("Long Word")
                        .legendClass("longWordHint")
                        .backgroundColor("lightgrey")
                        .highlightClass("long-word-color-highlight")
                        .annotatedDocCommentAuthor("(LW)")
                        .hint("Long Words are words with more than 3 syllables. Use shorter words with fewer syllables to improve your readability score.")
                        .text(lw.text())
                        .start(lw.start())
                        .end(lw.end())
                        .build())
                .toList();

        // Produce null lists when the field is absent or empty
        List<DocPassiveDto> passives = para.passives() != null && !para.passives().isEmpty()
                ? para.passives().stream()
                .map(p -> DocPassiveDto.builder()
                        .ignored(false)
                        .issueType("Passive Voice")
                        .legendClass("passiveHint")
                        .backgroundColor("#E6CCCC")
                        .highlightClass("passive-color-highlight")
                        .annotatedDocCommentAuthor("(P)")
                        .hint("Try to rephrase \"" + p.verb() + "\" using active voice. Is it clear who performs this action? ")
                        .start(p.start())
                        .end(p.end())
                        .verb(p.verb())
                        .passivePiece(p.passivePiece())
                        .build())
                .toList()
                : null;

        // Adverbs follow the same rule as passives: a null or empty scan list maps to null, not an
        // empty list.
        List<DocAdverbDto> adverbs = para.adverbs() != null && !para.adverbs().isEmpty()
                ? para.adverbs().stream()
                .map(a -> DocAdverbDto.builder()
                        .ignored(false)
                        .issueType("Adverb")
                        .legendClass("adverbHint")
                        .backgroundColor("#ffebf5")
                        .highlightClass("adverb-color-highlight")
                        .annotatedDocCommentAuthor("(AV)")
                        .hint("Adverbs are fine, but can be overused. See if you can get by without '" + a.text() + "'. ")
                        .start(a.start())
                        .end(a.end())
                        .text(a.text())
                        .build())
                .toList()
                : null;

        // The hint names the noun form the scan found, so each hidden verb entry carries both the
        // noun and the matched text.
        List<DocHiddenVerbDto> hiddenVerbs = para.hiddenVerbs() != null && !para.hiddenVerbs().isEmpty()
                ? para.hiddenVerbs().stream()
                .map(hv -> DocHiddenVerbDto.builder()
                        .ignored(false)
                        .issueType("Hidden Verb")
                        .legendClass("verbHint")
                        .backgroundColor("#E2F6CE")
                        .highlightClass("verb-color-highlight")
                        .annotatedDocCommentAuthor("(HV)")
                        .hint("Try to make \"" + hv.noun() + "\" into a verb.")
                        .start(hv.start())
                        .end(hv.end())
                        .noun(hv.noun())
                        .text(hv.text())
                        .build())
                .toList()
                : null;

        // Watchword hits are the only group whose ignored flag comes from the scan; every other
        // group is always emitted with ignored false.
        List<DocWatchwordHitDto> watchwords = para.watchwords() != null && !para.watchwords().isEmpty()
                ? para.watchwords().stream()
                .map(ww -> DocWatchwordHitDto.builder()
                        .ignored(ww.ignored())
                        .issueType("WatchWord")
                        .legendClass("watchWordHint")
                        .backgroundColor("#ffff66")
                        .highlightClass("watch-word-color-highlight")
                        .annotatedDocCommentAuthor("(WW)")
                        .hint(ww.hint())
                        .text(ww.text())
                        .pattern(ww.pattern())
                        .description(ww.description())
                        .changeTo(ww.changeTo())
                        .group(ww.group())
                        .occurrences(ww.occurrences())
                        .start(ww.start())
                        .end(ww.end())
                        .listId(ww.listId())
                        .listName(ww.listName())
                        .build())
                .toList()
                : null;

        // Paragraph stats carry no language. Grammar issues and the default suggestion are always
        // null, and any proofing check missing from the map stays null as well.
        DocParagraphStatsDto paragraphStats = DocParagraphStatsDto.builder()
                .text(para.text())
                .paragraphIndex(para.index())
                .paragraphCounter(para.counter())
                .stats(toScanStatsDto(para.stats(), null))
                .longWords(longWords)
                .longSentences(toLongSentenceDtos(para.longSentences(), false))
                .veryLongSentences(toLongSentenceDtos(para.veryLongSentences(), true))
                .passives(passives)
                .hiddenVerbs(hiddenVerbs)
                .adverbs(adverbs)
                .grammarIssues(null)
                .spellingVariants(proofing.get(com.calvitra.nextgen.service.documenteditor.proofing.ProofingCheck.SPELLING_VARIANTS))
                .capitalisation(proofing.get(com.calvitra.nextgen.service.documenteditor.proofing.ProofingCheck.CAPITALISATION_OF_REPEATED_PHRASES))
                .compoundModifiers(proofing.get(com.calvitra.nextgen.service.documenteditor.proofing.ProofingCheck.COMPOUND_MODIFIERS))
                .unclosedBrackets(proofing.get(com.calvitra.nextgen.service.documenteditor.proofing.ProofingCheck.UNCLOSED_BRACKETS_AND_QUOTES))
                .repeatedSpaces(proofing.get(com.calvitra.nextgen.service.documenteditor.proofing.ProofingCheck.REPEATED_SPACES))
                .spaceBeforePunctuation(proofing.get(com.calvitra.nextgen.service.documenteditor.proofing.ProofingCheck.SPACE_BEFORE_PUNCTUATION))
                .watchwords(watchwords)
                .defaultSuggestion(null)
                .build();

        // The paragraph's long id is narrowed to int for the item id; index, counter and word
        // count repeat the stats values so callers can page without opening the stats.
        return DocParagraphItemDto.builder()
                .id((int) para.id())
                .paragraphIndex(para.index())
                .paragraphCounter(para.counter())
                .wordCount(para.stats().wordCount())
                .paragraphStats(paragraphStats)
                .build();
    }

    private List<DocLongSentenceDto> toLongSentenceDtos(List<LongSentence> sentences, boolean veryLong) {
        // Null or empty input gives null, matching the convention used for passives, adverbs and
        // the other optional groups.
        if (sentences == null || sentences.isEmpty()) return null;

        // One flag selects the whole set of labels, classes, colours and hint wording, so long and
        // very long sentences stay in step.
        String issueType = veryLong ? "Very Long Sentence" : "Long Sentence";
        String legendClass = veryLong ? "verylongSentenceHint" : "longSentenceHint";
        String bgColor = veryLong ? "#E3B7E8" : "#E6F9F9";
        String highlightClass = veryLong ? "very-long-sentence-color-highlight" : "long-sentence-color-highlight";
        String author = veryLong ? "(VL)" : "(L)";
        String hintVerb = veryLong ? "very long" : "long";
        String hintMultiple = veryLong
                ? "Try to split these very long sentences. Consider bullet points or lists."
                : "Try to split these long sentences. Consider bullet points or lists.";

        // The per-sentence hint includes the word count, e.g. 32 words with veryLong false reads
        // "Try to split this long sentence. It's 32 words long. Consider bullet points or lists.".
        return sentences.stream()
                .map(s -> DocLongSentenceDto.builder()
                        .ignored(false)
                        .issueType(issueType)
                        .legendClass(legendClass)
                        .backgroundColor(bgColor)
                        .highlightClass(highlightClass)
                        .annotatedDocCommentAuthor(author)
                        .hint("Try to split this " + hintVerb + " sentence. It's " + s.wordCount() + " words long. Consider bullet points or lists.")
                        .hintMultiple(hintMultiple)
                        .start(s.start())
                        .end(s.end())
                        .wordCount(s.wordCount())
                        .build())
                .toList();
    }

    private DocScanStatsDto toScanStatsDto(SentenceStats stats, String language) {
        // Null stats map to null, so a paragraph or whitelist block without stats carries no stats
        // object.
        if (stats == null) return null;
        return DocScanStatsDto.builder()
                .wordCount(stats.wordCount())
                .sentenceCount(stats.sentenceCount())
                .avgSentenceLength(stats.avgSentenceLength())
                .longSentenceCount(stats.longSentenceCount())
                .veryLongSentenceCount(stats.veryLongSentenceCount())
                .passiveSentenceCount(stats.passiveSentenceCount())
                .fleschReadingLevel(stats.fleschReadingLevel())
                .fleschKincaidGradeLevel(stats.fleschKincaidGradeLevel())
                .lixReadabilityScore(stats.lixReadabilityScore())
                .lixGradeLevel(stats.lixGradeLevel())
                .language(language)
                .build();
    }

    private DocScanDateDto toScanDateDto(LocalDateTime dt) {
        // A missing timestamp gives an empty date object rather than null, so the summary always
        // has a scanDate.
        if (dt == null) return DocScanDateDto.builder().build();
        // totalSeconds is the second of the day, ignoring the date and any fraction of a second,
        // e.g. 14:30:15 gives 52215.
        return DocScanDateDto.builder()
                .year(dt.getYear())
                .monthValue(dt.getMonthValue())
                .dayOfMonth(dt.getDayOfMonth())
                .hour(dt.getHour())
                .minute(dt.getMinute())
                .totalSeconds(dt.toLocalTime().toSecondOfDay())
                .build();
    }

    private void verifyDocumentBelongsToEntity(int entityId, DocumentEntityType entityType, int docId)
            throws DocumentNotFoundException {
        // Ownership is checked against the context workspace, so a document of the same entity id
        // in another workspace is not found.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Loads every document id of the entity and tests membership in that list; any failure
        // reports not-found and never says whether the id exists elsewhere.
        List<Integer> entityDocIds = nextgenDocumentRepository.findDocumentIdsByEntityIdAndType(entityId, entityType, workspaceId);
        if (!entityDocIds.contains(docId)) {
            throw new DocumentNotFoundException(
                    "Document not found: docId=" + docId + " for entityId=" + entityId + ", entityType=" + entityType);
        }
    }

    // ---------------------------------------------------------------------------
    // Readability Scores view
    // ---------------------------------------------------------------------------

    public DocumentReadabilityViewResponseDto getReadabilityScores(int entityId, DocumentEntityType entityType)
            throws SQLException {
        // Thresholds are resolved first, so a missing entity or style guide fails the whole view
        // before any document is read.
        DocThresholdsDto thresholds = toThresholdsDto(resolveGuide(entityId, entityType).thresholds());

        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // The same workspace-scoped lookup used by the ownership check, so this view only ever
        // lists the caller's documents.
        List<Integer> docIds = nextgenDocumentRepository.findDocumentIdsByEntityIdAndType(entityId, entityType, workspaceId);
        List<DocumentReadabilityScoreDto> scores = new ArrayList<>(docIds.size());
        // One score per document, in the order the repository returns them; documents without
        // usable scan data still get an entry that has only its docId set.
        for (int docId : docIds) {
            scores.add(buildReadabilityScore(docId));
        }

        return DocumentReadabilityViewResponseDto.builder()
                .scores(scores)
                .thresholds(thresholds)
                .build();
    }

    private DocumentReadabilityScoreDto buildReadabilityScore(int docId) throws SQLException {
        // The latest version carries a flag saying whether scoring data exists, which lets
        // unscored documents skip the heavier scan lookup below.
        Optional<NextGenDocumentVersionRepository.NextgenDocumentVersionWithScoringFlag> latestVersion = versionRepository.getLatestDocumentVersion(docId);
        DocumentReadabilityScoreDto noScores = DocumentReadabilityScoreDto.builder().docId(docId).build();
        // Both a document with no versions and one whose latest version has no scoring data get
        // the placeholder that only has the docId set.
        if (latestVersion.isEmpty() || !latestVersion.get().hasScoringData()) {
            return noScores;
        }
        // Fetches the scan JSON for that latest version; readScan returns null on a parse failure,
        // which Optional.map turns into empty, so a corrupt scan also yields the placeholder.
        Optional<ScanResult> scan = versionRepository.getVersionWithScanData(latestVersion.get().version().getId(), docId)
                .filter(v -> v.getVtScanResult() != null)
                .map(v -> readScan(v.getVtScanResult().data(), docId))
                .filter(s -> s.stats() != null);
        if (scan.isEmpty()) {
            return noScores; // version exists but no usable stats — null score placeholder
        }
        // From here stats are known to be non-null because of the filter above.
        SentenceStats stats = scan.get().stats();
        // Uses the same derivation as the summary, so list and summary percentages always agree
        // for the same version.
        HeadlineScores scores = HeadlineScores.of(stats);
        return DocumentReadabilityScoreDto.builder()
                .docId(docId)
                .gradeLevel(scores.gradeLevel())
                .longSentencePercentage(scores.longSentencePercentage())
                .longSentenceCount(HeadlineScores.longSentenceCount(stats))
                .passiveVoicePercentage(scores.passiveVoicePercentage())
                .passiveSentenceCount(stats.passiveSentenceCount())
                .readability(scores.readability())
                .avgSentenceLength((double) stats.avgSentenceLength())
                .sentenceCount(stats.sentenceCount())
                .wordCount(stats.wordCount())
                .build();
    }

    // ---------------------------------------------------------------------------
    // Shared helpers
    // ---------------------------------------------------------------------------

    private ScanResult readScan(String json, int docId) {
        // Parse failures are logged with the docId and turned into null instead of thrown; callers
        // rely on Optional.map to drop that null.
        try {
            return objectMapper.readValue(json, ScanResult.class);
        } catch (JsonProcessingException e) {
            log.warn("Failed to deserialize scan result for docId={}", docId, e);
            return null;
        }
    }

    /**
     * Any threshold left unset is reported as 0. Readability is the only pair mapped inversely:
     * its good value takes the upper threshold and its bad value the lower, while every other pair
     * uses lower as good.
     */
    private DocThresholdsDto toThresholdsDto(ReadabilityThresholdSettings t) {
        return DocThresholdsDto.builder()
                .longSentenceGood(ObjectUtils.defaultIfNull(t.getThresholdLongSentenceLower(), 0))
                .longSentenceBad(ObjectUtils.defaultIfNull(t.getThresholdLongSentenceUpper(), 0))
                .avgSentenceGood(ObjectUtils.defaultIfNull(t.getThresholdAvgSentenceLower(), 0))
                .avgSentenceBad(ObjectUtils.defaultIfNull(t.getThresholdAvgSentenceUpper(), 0))
                .passiveGood(ObjectUtils.defaultIfNull(t.getThresholdPassiveVoiceLower(), 0))
                .passiveBad(ObjectUtils.defaultIfNull(t.getThresholdPassiveVoiceUpper(), 0))
                .readabilityGood(ObjectUtils.defaultIfNull(t.getThresholdReadabilityUpper(), 0))
                .readabilityBad(ObjectUtils.defaultIfNull(t.getThresholdReadabilityLower(), 0))
                .gradeLevelGood(ObjectUtils.defaultIfNull(t.getThresholdGradeLevelLower(), 0))
                .gradeLevelBad(ObjectUtils.defaultIfNull(t.getThresholdGradeLevelUpper(), 0))
                .lixGood(ObjectUtils.defaultIfNull(t.getThresholdLixReadabilityLower(), 0))
                .lixBad(ObjectUtils.defaultIfNull(t.getThresholdLixReadabilityUpper(), 0))
                .longSentenceCutoff(ObjectUtils.defaultIfNull(t.getLongSentenceCutoff(), 0))
                .veryLongSentenceCutoff(ObjectUtils.defaultIfNull(t.getVeryLongSentenceCutoff(), 0))
                .lastModified(null)
                .build();
    }

    // ---------------------------------------------------------------------------
    // WatchWord / WhiteList mappers
    // ---------------------------------------------------------------------------

    /**
     * Maps the watchword summary to its result block; statsWithoutWatchWords is left null.
     */
    private DocWatchWordResultsDto toWatchWordResultsDto(WatchwordSummary watchwords) {
        // A null summary, which also happens when the style guide disables watchwords, yields a
        // block with zero occurrences and no entries.
        if (watchwords == null) {
            return DocWatchWordResultsDto.builder()
                    .totalOccurrences(0)
                    .dictionaryEntries(Collections.emptyList())
                    .statsWithoutWatchWords(null)
                    .build();
        }
        // Dictionary entries are raw JSON nodes, each read key by key; a missing array gives an
        // empty list, not null.
        List<DocDictionaryEntryDto> entries = watchwords.rawDictionaryEntries() == null
                ? Collections.emptyList()
                : watchwords.rawDictionaryEntries().stream()
                        .map(this::toDictionaryEntryDto)
                        .toList();
        return DocWatchWordResultsDto.builder()
                .totalOccurrences(watchwords.totalOccurrences())
                .dictionaryEntries(entries)
                .statsWithoutWatchWords(null)
                .build();
    }

    /**
     * Reads each dictionary-entry key into its DTO field. {@code changeTo} is sourced from the
     * {@code changeTo} array when present, falling back to the {@code suggestions} array.
     */
    private DocDictionaryEntryDto toDictionaryEntryDto(JsonNode node) {
        // changeTo stays null unless one of the two keys holds an array.
        List<String> changeTo = null;
        JsonNode changeToNode = node.path("changeTo");
        // A changeTo key that is absent or not an array, such as a plain string, falls back to
        // suggestions; e.g. {"suggestions":["use","utilise"]} gives ["use","utilise"].
        if (changeToNode.isMissingNode() || !changeToNode.isArray()) {
            changeToNode = node.path("suggestions");
        }
        // Each array element is read as text, so non-string items are converted rather than
        // skipped.
        if (!changeToNode.isMissingNode() && changeToNode.isArray()) {
            changeTo = new ArrayList<>();
            for (JsonNode item : changeToNode) {
                changeTo.add(item.asText());
            }
        }
        // Missing keys take defaults: pattern becomes the empty string, text fields become null,
        // occurrences 0 and caseSensitive false.
        return DocDictionaryEntryDto.builder()
                .pattern(node.path("pattern").asText(""))
                .group(node.path("group").asText(null))
                .groupDescription(node.path("groupDescription").asText(null))
                .changeTo(changeTo)
                .description(node.path("description").asText(null))
                .occurrences(node.path("occurrences").asInt(0))
                .caseSensitive(node.path("caseSensitive").asBoolean(false))
                .language(node.path("language").asText(null))
                .listId(node.path("listId").asText(null))
                .listName(node.path("listName").asText(null))
                .build();
    }

    private DocWhiteListResultsDto toWhiteListResultsDto(WhitelistSummary whitelist) {
        // A null whitelist gives zero occurrences, an empty words map and no stats, so the summary
        // always carries a whitelist block.
        if (whitelist == null) {
            return DocWhiteListResultsDto.builder()
                    .totalOccurrences(0)
                    .wordsFound(Collections.emptyMap())
                    .statsWithoutWhiteList(null)
                    .build();
        }
        // A missing or JSON-null wordsFound becomes an empty map; otherwise the node is converted
        // wholesale into an untyped map.
        Map<String, Object> wordsFound = whitelist.rawWordsFound() == null || whitelist.rawWordsFound().isNull()
                ? Collections.emptyMap()
                : objectMapper.convertValue(whitelist.rawWordsFound(), Map.class);
        // The per-list breakdown and the stats excluding whitelist words are filled only in this
        // branch, mapped through the same helpers used elsewhere.
        return DocWhiteListResultsDto.builder()
                .totalOccurrences(whitelist.totalOccurrences())
                .wordsFound(wordsFound)
                .wordsFoundByList(wordsFoundByList(whitelist.rawWordsFoundByList()))
                .statsWithoutWhiteList(toScanStatsDto(whitelist.statsExcludingWhitelist(), null))
                .build();
    }

    /**
     * Per-list word->count maps. Returns {@code null} when the scan has no per-list detail.
     */
    private Map<String, Map<String, Integer>> wordsFoundByList(JsonNode node) {
        // Java null, a JSON null and a missing node are all treated as no per-list detail.
        if (node == null || node.isNull() || node.isMissingNode()) {
            return null;
        }
        // The TypeReference keeps the nested generic types, so counts come back as Integer values
        // keyed by list and then by word.
        return objectMapper.convertValue(node, new TypeReference<Map<String, Map<String, Integer>>>() {});
    }

    // ---------------------------------------------------------------------------
    // Headline scores
    // ---------------------------------------------------------------------------

    /**
     * The four headline score figures. Each is derived from a version's {@link SentenceStats}
     * and shared by the summary response and the readability list view.
     */
    private record HeadlineScores(
            double readability,
            double gradeLevel,
            double longSentencePercentage,
            double passiveVoicePercentage) {

        /**
         * Readability and grade level are copied from the stats; the two percentages share the
         * sentence count as denominator, e.g. 20 sentences with 3 long, 1 very long and 2 passive
         * gives 20.0 and 10.0.
         */
        static HeadlineScores of(SentenceStats stats) {
            int sentences = stats.sentenceCount();
            return new HeadlineScores(
                    stats.fleschReadingLevel(),
                    stats.fleschKincaidGradeLevel(),
                    percentage(longSentenceCount(stats), sentences),
                    percentage(stats.passiveSentenceCount(), sentences));
        }

        /** Sentences flagged long or very long — the basis for the long-sentence score. */
        static int longSentenceCount(SentenceStats stats) {
            // Very long sentences are counted as long too, so a sentence counted in either field
            // raises the long-sentence percentage.
            return stats.longSentenceCount() + stats.veryLongSentenceCount();
        }

        private static double percentage(int count, int total) {
            // Zero sentences yields 0.0 rather than dividing by zero, so an empty document reports
            // 0% long and passive sentences.
            return total > 0 ? count * 100.0 / total : 0.0;
        }
    }
}
