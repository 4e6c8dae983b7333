/*
 * Extracts technical terms for one analysis. It first settles which documents the analysis covers,
 * either the stored selection or owner-wide discovery, which links what it finds to the analysis.
 * It then asks the LLM to classify each document's genre and reconciles the per-document
 * categories onto one shared list. Next it streams each document's paragraphs in batches to the
 * LLM, filters the returned terms and saves new ones. Category and concept canonicalisers and the
 * list of created terms are shared across all documents of one call, and the feature gate is
 * checked before each LLM step. updateTermsFrequencyCount is a separate public step that later
 * overwrites the placeholder counts.
 */
package com.calvitra.technicalalignment.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentParagraph;
import com.calvitra.documentstore.db.tables.pojos.TaAnalyses;
import com.calvitra.documentstore.db.tables.pojos.TaExtractedTerms;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmFeatureGate;
import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;
import com.calvitra.technicalalignment.dto.TaAnalysisEventType;
import com.calvitra.technicalalignment.dto.TaOpportunityDocumentDto;
import com.calvitra.technicalalignment.dto.TaOpportunityDto;
import com.calvitra.technicalalignment.dto.TechnicalTermDto;
import com.calvitra.technicalalignment.exception.AnalysisCancelledException;
import com.calvitra.technicalalignment.exception.LlmProcessingException;
import com.calvitra.technicalalignment.exception.OutputTokenLimitTooLowException;
import com.calvitra.technicalalignment.llm.CategoryReconciler;
import com.calvitra.technicalalignment.llm.exception.LlmGenerationException;
import com.calvitra.technicalalignment.owner.TaDocumentSource;
import com.calvitra.technicalalignment.owner.TaDocumentSourceRegistry;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentAnalysisRepository;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentDocumentRepository;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentTermRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Extracts technical terms from opportunity documents using LLM.
 * Handles the main business logic for term extraction from streamed paragraphs.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TermExtractionService {


    private final TechnicalAlignmentTermRepository termRepository;
    private final TechnicalAlignmentAnalysisRepository analysisRepository;
    private final TechnicalAlignmentDocumentRepository documentRepository;
    private final NextgenDocumentParagraphRepository paragraphRepository;
    private final LLMService llmService;
    private final ObjectMapper objectMapper;
    private final TaDocumentSourceRegistry documentSourceRegistry;

    private @Lazy @Autowired TaAnalysisRunRecorder runRecorder;

    /**
     * Consulted by requireAnalysisAiEnabled before each classification and each document's
     * extraction.
     */
    private @Lazy @Autowired LlmFeatureGate llmFeatureGate;

    /**
     * Paragraphs per extraction call; only the last batch can be smaller, e.g. 450 paragraphs give
     * batches of 200, 200 and 50.
     */
    private static final int PARAGRAPH_BATCH_SIZE = 200;


    /**
     * Returns only the term rows created in this run; terms already stored are not added.
     * notificationCallback may be null. Throws AnalysisCancelledException when the gate closes,
     * LlmProcessingException when no documents resolve, when every document fails, or when the
     * provider is unreachable.
     */
    public List<TaExtractedTerms> extractTermsFromOwnerDocuments(TaAnalyses analysis, BiConsumer<TaAnalysisEventType, String> notificationCallback) {
        List<TaExtractedTerms> extractedTerms = new ArrayList<>();
        List<String> failedDocuments = new ArrayList<>();
        List<OutputTokenLimitTooLowException> tokenLimitFailures = new ArrayList<>();
        // Created per call, so spellings fold together across the documents of this run but never
        // across runs.
        CategoryCanonicaliser categoryCanonicaliser = new CategoryCanonicaliser();
        ConceptCanonicaliser conceptCanonicaliser = new ConceptCanonicaliser();
        LlmCallAttribution attribution = TechnicalAlignmentAttribution.of(analysis);

        List<TaOpportunityDocumentDto> documents = resolveDocuments(analysis);
        // Record how many documents this run covers.
        runRecorder.recordDocumentCount(analysis.getId(), documents.size());

        // Classify the genre of every document up front so the whole set can
        // then be reconciled onto one category list before extraction starts.
        List<ClassifiedDocument> classified = documents.stream()
                .map(document -> {
                    // Runs once per document just before its classification call; because toList
                    // is terminal, a cancellation exception escapes the stream and stops the whole
                    // run.
                    requireAnalysisAiEnabled(analysis.getId());
                    return classifyDocument(document, analysis.getId(), attribution);
                })
                .toList();

        // One reconcile call for the set, then each document's regions are
        // rewritten onto the shared IDs. An empty reconcile leaves the list untouched.
        List<ClassifiedDocument> reconciled = applySharedCategories(classified, categoryCanonicaliser,
                analysis.getId(), attribution);

        // Documents are extracted one at a time in reconciled order, with a fresh gate check
        // before each one.
        for (ClassifiedDocument classifiedDocument : reconciled) {
            requireAnalysisAiEnabled(analysis.getId());
            // Per-document failures are recorded in failedDocuments rather than thrown; only
            // output-token-limit failures come back as a value, kept to serve as the cause below.
            processDocument(classifiedDocument, analysis, extractedTerms, failedDocuments,
                    notificationCallback, categoryCanonicaliser, conceptCanonicaliser)
                    .ifPresent(tokenLimitFailures::add);
        }

        // Counts created rows only; renamed rows replace their list entry and so are not counted
        // twice.
        runRecorder.recordTermsExtracted(analysis.getId(), extractedTerms.size());

        int totalDocuments = documents.size();
        // resolveDocuments throws on an empty set, so totalDocuments is at least 1 here. Example:
        // 3 documents with 3 failures throws; 3 documents with 1 failure only logs a warning
        // below.
        if (!failedDocuments.isEmpty() && failedDocuments.size() == totalDocuments) {
            // Nothing to carry forward to the alignment step. Fail loudly rather than
            // report a hollow "Alignment analysis completed with 0 terms". The first
            // token limit failure, if any, is forwarded as the cause.
            throw new LlmProcessingException(
                    "Term extraction failed for all " + totalDocuments
                            + " documents: " + String.join(", ", failedDocuments),
                    tokenLimitFailures.isEmpty() ? null : tokenLimitFailures.get(0));
        }

        if (!failedDocuments.isEmpty()) {
            // Some documents extracted; don't discard the partial result, but don't
            // let a quietly-degraded analysis look identical to a clean one either.
            log.warn("Term extraction failed for {} of {} documents: {}",
                    failedDocuments.size(), totalDocuments, String.join(", ", failedDocuments));
        }

        // The list may be empty even with no failures, when the LLM returned nothing that passed
        // validation.
        return extractedTerms;
    }

    /**
     * The stored selection takes priority; owner-wide discovery runs only when no document IDs are
     * stored for the analysis.
     */
    private List<TaOpportunityDocumentDto> resolveDocuments(TaAnalyses analysis) {
        TaOwnerType ownerType = analysis.getOwnerType();
        TaDocumentSource documentSource = documentSourceRegistry.get(ownerType);
        List<Integer> storedDocumentIds = documentRepository.getDocumentIdsFromAnalysis(analysis.getId());

        if (storedDocumentIds != null && !storedDocumentIds.isEmpty()) {
            log.info("Using {} stored documents for analysis {}", storedDocumentIds.size(), analysis.getId());
            // The stored IDs are resolved through the owner type's document source, so an ID that
            // no longer resolves is dropped from the result.
            List<TaOpportunityDocumentDto> stored = flatten(documentSource.resolveSelectedDocuments(
                    analysis.getOwnerId(), analysis.getWorkspaceId(),
                    storedDocumentIds.toArray(new Integer[0])));

            if (stored.isEmpty()) {
                // Every document the user selected resolved to nothing. Proceeding from
                // here would fall through to the owner-wide discovery path below and
                // analyse documents the user never selected. Fail with the requested IDs
                // so the stale selection is diagnosable rather than silently re-scoped.
                log.error("Analysis {}: none of the {} selected documents resolved for "
                                + "owner {}/{} in workspace {}. Requested document IDs: {}",
                        analysis.getId(), storedDocumentIds.size(), ownerType,
                        analysis.getOwnerId(), analysis.getWorkspaceId(), storedDocumentIds);
                throw new LlmProcessingException(
                        "None of the documents selected for this analysis could be resolved");
            }
            return stored;
        }

        // Owner-wide discovery. The document source for the owner type decides
        // which documents are eligible.
        List<TaOpportunityDocumentDto> documents = flatten(documentSource.findDocuments(
                analysis.getOwnerId(), analysis.getWorkspaceId()));

        // IDs are taken in discovery order; duplicates across opportunities are not removed.
        List<Integer> resolvedDocIds = documents.stream()
                .map(TaOpportunityDocumentDto::getDocumentId)
                .toList();

        if (resolvedDocIds.isEmpty()) {
            log.error("Analysis {}: no documents are available to analyse for "
                            + "owner {}/{} in workspace {}",
                    analysis.getId(), ownerType, analysis.getOwnerId(),
                    analysis.getWorkspaceId());
            throw new LlmProcessingException(
                    "No documents are available to analyse for this analysis");
        }

        // Links the discovered IDs to the analysis; this happens only on the discovery path, never
        // for a stored selection.
        analysisRepository.linkDocumentsToAnalysis(analysis.getId(), resolvedDocIds);
        log.info("Stored {} resolved document IDs for analysis {}", resolvedDocIds.size(), analysis.getId());
        return documents;
    }

    /**
     * A null opportunity list gives an empty list, and an opportunity with null documents
     * contributes nothing. Example: opportunities holding 2 documents and null yield 2 documents.
     */
    private List<TaOpportunityDocumentDto> flatten(List<TaOpportunityDto> opportunities) {
        if (opportunities == null) {
            return List.of();
        }
        return opportunities.stream()
                .filter(opportunity -> opportunity.getDocuments() != null)
                .flatMap(opportunity -> opportunity.getDocuments().stream())
                .toList();
    }

    /**
     * The gate check sits with the caller, outside this try, so cancellation is never swallowed
     * here. Any failure while sampling or classifying, including a repository error, falls back to
     * an empty hint. Token usage is charged to the GENRE_CLASSIFY phase.
     */
    private ClassifiedDocument classifyDocument(TaOpportunityDocumentDto document, Integer analysisId,
                                                com.calvitra.llmusage.LlmCallAttribution attribution) {
        try {
            String contextHint = llmService.classifyDocumentGenre(
                    buildGenreSample(document.getDocumentId()), attribution,
                    runRecorder.tokenSink(analysisId, TaAnalysisRunRecorder.TokenPhase.GENRE_CLASSIFY));
            return new ClassifiedDocument(document, contextHint);
        } catch (Exception e) {
            // Classification is advisory. Fall back to the generic prompt for this
            // document rather than fail the whole analysis on a classifier error.
            log.warn("Genre classification failed for document {}, proceeding without it: {}",
                    document.getDocumentId(), e.getMessage());
            // The empty hint still flows through reconciliation, region parsing and the batch
            // prompt like any other hint.
            return new ClassifiedDocument(document, "");
        }
    }

    /**
     * Per-document loops call this before every LLM step so a switch flipped off mid-run
     * stops the work instead of being ignored until the analysis ends.
     */
    void requireAnalysisAiEnabled(Integer analysisId) {
        // Checked again on each call rather than cached, so a change takes effect at the next LLM
        // step.
        if (!llmFeatureGate.isAvailable(LlmFeature.TECHNICAL_ALIGNMENT)) {
            throw new AnalysisCancelledException(analysisId);
        }
    }

    /**
     * Replaces every document's category regions with a list shared across the whole
     * set, so the category specialists key off stable IDs regardless of which document
     * is being extracted. An empty reconcile leaves the per-document lists untouched.
     */
    private List<ClassifiedDocument> applySharedCategories(List<ClassifiedDocument> classified,
                                                           CategoryCanonicaliser categoryCanonicaliser,
                                                           Integer analysisId,
                                                           com.calvitra.llmusage.LlmCallAttribution attribution) {
        // With no documents, no reconcile call is made and no tokens are spent.
        if (classified.isEmpty()) {
            return classified;
        }

        // Each candidate carries the display name, the hint's answer for "Document Subject Matter"
        // and the categories parsed out of that hint, all in document order.
        List<CategoryReconciler.DocumentCandidate> candidates = classified.stream()
                .map(c -> new CategoryReconciler.DocumentCandidate(
                        documentNameOf(c.document()),
                        ClassificationAnswers.valueOf(c.contextHint(), "Document Subject Matter"),
                        ClassificationCategories.parse(c.contextHint())))
                .toList();

        // Token usage is charged to the RECONCILE phase.
        List<String> sharedCategories = llmService.reconcileDocumentCategories(candidates, attribution,
                runRecorder.tokenSink(analysisId, TaAnalysisRunRecorder.TokenPhase.RECONCILE));
        if (sharedCategories.isEmpty()) {
            log.warn("No reconciled categories for analysis - each document keeps its own list");
            return classified;
        }

        log.info("Reconciled {} documents onto {} shared categories: {}",
                classified.size(), sharedCategories.size(), sharedCategories);

        // Seed the canonicaliser with the shared categories.
        sharedCategories.forEach(categoryCanonicaliser::reserve);

        // Document order and pairing are kept; only the category section of each hint is rewritten
        // onto the shared list.
        return classified.stream()
                .map(c -> new ClassifiedDocument(c.document(),
                        ClassificationCategories.replaceIn(c.contextHint(), sharedCategories)))
                .toList();
    }

    /**
     * Example: a document with ID 42 and no name becomes "Document 42". The same name is used in
     * notifications, the failed list and reconcile candidates.
     */
    private String documentNameOf(TaOpportunityDocumentDto document) {
        return document.getDocumentName() != null
                ? document.getDocumentName()
                : "Document " + document.getDocumentId();
    }

    /**
     * Processes a single document for term extraction.
     */
    private java.util.Optional<OutputTokenLimitTooLowException> processDocument(ClassifiedDocument classifiedDocument,
                                       TaAnalyses analysis,
                                       List<TaExtractedTerms> extractedTerms,
                                       List<String> failedDocuments,
                                       BiConsumer<TaAnalysisEventType, String> notificationCallback,
                                       CategoryCanonicaliser categoryCanonicaliser,
                                       ConceptCanonicaliser conceptCanonicaliser) {
        TaOpportunityDocumentDto document = classifiedDocument.document();
        Integer documentId = document.getDocumentId();
        String documentName = documentNameOf(document);
        // Captured before extraction because the shared list also holds earlier documents' terms.
        // Example: 10 before and 14 after reports 4.
        int initialTermCount = extractedTerms.size();

        // The callback is optional, and the completed event is sent only when extraction finishes
        // without an exception.
        if (notificationCallback != null) {
            notificationCallback.accept(
                    TaAnalysisEventType.DOCUMENT_EXTRACTION_STARTED,
                    "Starting term extraction for document: " + documentName
            );
        }

        log.info("Processing document {} for technical term extraction", documentId);
        try {
            // Stream paragraphs and process in batches for efficiency
            String contextHint = classifiedDocument.contextHint();
            // Built once per document so every batch shares one hint and one parsed region map;
            // the canonicalisers are the run-wide instances.
            ExtractionContext context = new ExtractionContext(
                    contextHint,
                    DocumentRegionMap.parse(contextHint),
                    categoryCanonicaliser,
                    conceptCanonicaliser,
                    TechnicalAlignmentAttribution.of(analysis));
            // Terms are saved as each batch completes, so a failure partway through keeps the
            // terms already created from earlier batches.
            streamParagraphBatches(documentId, analysis, extractedTerms, context);

            int termsExtracted = extractedTerms.size() - initialTermCount;
            if (notificationCallback != null) {
                notificationCallback.accept(
                        TaAnalysisEventType.DOCUMENT_EXTRACTION_COMPLETED,
                        "Completed term extraction for document: " + documentName + " - extracted " + termsExtracted + " terms"
                );
            }

        } catch (OutputTokenLimitTooLowException e) {
            // Not rethrown: the document is marked failed and the exception is returned so the
            // caller can attach it as the cause if every document fails.
            log.error("LLM extraction hit the output token limit for document {} ({}): {}",
                    documentId, documentName, e.getMessage(), e);
            failedDocuments.add(documentName);
            return java.util.Optional.of(e);
        } catch (LlmProcessingException e) {
            log.error("LLM extraction failed for document {} ({}): {}", documentId, documentName, e.getMessage(), e);
            // May throw and end the run at once, leaving later documents unprocessed; otherwise
            // only this document is marked failed.
            stopIfProviderUnreachable(e);
            failedDocuments.add(documentName);
        } catch (Exception e) {
            log.error("Error processing document {}: {}", documentId, e.getMessage(), e);
            stopIfProviderUnreachable(e);
            failedDocuments.add(documentName);
        }
        return java.util.Optional.empty();
    }

    /**
     * If the failure was the provider being unreachable rather than a per-document
     * problem, continuing just repeats it against every remaining document. Stop the
     * analysis instead.
     */
    private static void stopIfProviderUnreachable(Exception e) {
        // Wraps the original exception as the cause so the unreachable condition stays visible to
        // callers.
        if (LlmGenerationException.isUnreachable(e)) {
            throw new LlmProcessingException(
                    "The LLM provider could not be reached during term extraction", e);
        }
    }

    /**
     * Processes a batch of paragraphs for term extraction.
     */
    private void processParagraphBatch(List<NextgenDocumentParagraph> paragraphs,
                                     TaAnalyses analysis,
                                     List<TaExtractedTerms> extractedTerms,
                                     ExtractionContext context,
                                     BatchPosition position) {
        // Text comes from each paragraph's stats JSON; missing, unparseable and blank texts are
        // dropped. If all are dropped, no LLM call is made for the batch.
        List<String> paragraphTexts = paragraphs.stream()
                .map(paragraph -> extractTextFromStats(paragraph.getStats()))
                .filter(text -> text != null && !text.trim().isEmpty())
                .toList();

        if (paragraphTexts.isEmpty()) {
            return;
        }

        // Used only for presence checks; joining with spaces means a term can also match across
        // the boundary between two paragraphs.
        String combinedText = String.join(" ", paragraphTexts);
        // The LLM receives the separate paragraph texts, not the joined string, plus a hint that
        // adds where the batch sits. Token usage is charged to the EXTRACT phase.
        List<TechnicalTermDto> terms = llmService.extractTechnicalTerms(paragraphTexts,
                contextHintForBatch(context, position), context.attribution(),
                runRecorder.tokenSink(analysis.getId(), TaAnalysisRunRecorder.TokenPhase.EXTRACT));

        // Only keep terms that look like a term and appear in the text of this batch.
        for (TechnicalTermDto termDto : terms) {
            // The shape check runs first, so malformed terms are dropped before the text search.
            if (!ExtractedTermValidator.hasValidShape(termDto.getTerm())) {
                log.debug("Rejecting term '{}' - fails term shape rules", termDto.getTerm());
                continue;
            }
            // Drops terms the LLM returned that the validator cannot find in this batch's joined
            // text.
            if (!ExtractedTermValidator.isPresentInText(termDto.getTerm(), combinedText)) {
                log.debug("Rejecting term '{}' - not found in the paragraph batch", termDto.getTerm());
                continue;
            }
            // saveTerm catches its own errors, so one failing term does not stop the rest of the
            // batch.
            saveTerm(termDto, analysis.getId(), extractedTerms, context.categoryCanonicaliser(),
                    context.conceptCanonicaliser());
        }
    }

    /**
     * Passed straight to the term prompts so they can read position as well as content:
     * the document's context hint followed by where this batch sits in the document.
     */
    private String contextHintForBatch(ExtractionContext context, BatchPosition position) {
        // Example: hint H and position 40 to 80 give H, a blank line, then "THIS PASSAGE SITS AT:
        // " followed by the region map's description of 40 to 80. An empty hint yields output that
        // starts with two line separators.
        return context.contextHint()
                + System.lineSeparator()
                + System.lineSeparator()
                + "THIS PASSAGE SITS AT: "
                + context.regionMap().describeOverlap(position.startPercent(), position.endPercent());
    }

    /**
     * Streams paragraphs using JOOQ streaming and processes them in batches for efficiency.
     */
    private void streamParagraphBatches(Integer documentId,
                                      TaAnalyses analysis,
                                      List<TaExtractedTerms> extractedTerms,
                                      ExtractionContext context) {
        // Counted separately from the stream and used only for batch percentages; it is not used
        // to stop or size the loop.
        int paragraphCount = paragraphRepository.countParagraphsByDocumentIds(java.util.List.of(documentId));

        // try-with-resources closes the streamed query even when a batch throws.
        try (Stream<NextgenDocumentParagraph> paragraphStream = paragraphRepository.streamParagraphsByDocumentId(documentId)) {
            List<NextgenDocumentParagraph> paragraphBatch = new ArrayList<>();
            // Single-element arrays let the lambda update counters that must be effectively final.
            final int[] batchStartIndex = {0};
            final int[] processedParagraphCount = {0};

            paragraphStream.forEach(paragraph -> {
                paragraphBatch.add(paragraph);
                processedParagraphCount[0]++;

                // Flushes exactly at full size, so every batch except the last has 200 paragraphs.
                if (paragraphBatch.size() == PARAGRAPH_BATCH_SIZE) {
                    processParagraphBatch(paragraphBatch, analysis, extractedTerms, context,
                            batchPosition(batchStartIndex[0], processedParagraphCount[0], paragraphCount));
                    // Cleared after each flush so the same list is reused for the next batch.
                    paragraphBatch.clear();
                    // The next batch starts where this one ended, e.g. 200 after the first full
                    // batch.
                    batchStartIndex[0] = processedParagraphCount[0];
                }
            });

            // Handles the partial tail, and also a document shorter than one batch.
            if (!paragraphBatch.isEmpty()) {
                processParagraphBatch(paragraphBatch, analysis, extractedTerms, context,
                        batchPosition(batchStartIndex[0], processedParagraphCount[0], paragraphCount));
            }
        }
    }

    /**
     * Example: 450 paragraphs, second batch 200 to 400 gives about 44.4 to 88.9; the last batch
     * 400 to 450 gives 88.9 to 100. A count of zero or less maps the batch to the whole document.
     */
    private BatchPosition batchPosition(int startIndex, int endIndexExclusive, int paragraphCount) {
        if (paragraphCount <= 0) {
            return new BatchPosition(0, 100);
        }
        double start = 100.0 * startIndex / paragraphCount;
        // Only the end is capped at 100, covering a stream that yields more paragraphs than were
        // counted.
        double end = Math.min(100.0, 100.0 * endIndexExclusive / paragraphCount);
        return new BatchPosition(start, end);
    }

    /**
     * Builds the sampled document text used to infer the document's genre in one LLM call.
     * Paragraph stats are streamed rather than loaded at once; the sampling itself is done
     * by {@code GenreSampleBuilder}.
     */
    private String buildGenreSample(Integer documentId) {
        // An empty document yields an empty sample without opening a stream.
        int totalParagraphs = paragraphRepository.countParagraphsByDocumentIds(List.of(documentId));
        if (totalParagraphs <= 0) {
            return "";
        }

        try (Stream<String> statsStream =
                     paragraphRepository.streamParagraphsStatsByDocumentId(documentId)) {
            // Raw stats strings are wrapped as JSONB so the same text extractor is used;
            // paragraphs with no text map to null and are passed on to the builder as such.
            String sample = GenreSampleBuilder.build(
                    statsStream.map(stats -> extractTextFromStats(JSONB.jsonb(stats))),
                    totalParagraphs);
            log.info("Built genre sample for document {}: {} chars from {} paragraphs",
                    documentId, sample.length(), totalParagraphs);
            return sample;
        }
    }

    /**
     * Extracts text content from paragraph stats JSONB.
     */
    private String extractTextFromStats(JSONB stats) {
        // Returns null for null stats, a missing "text" key or unparseable JSON; a non-text "text"
        // node gives Jackson's asText value, which the batch path drops if blank.
        if (stats == null) {
            return null;
        }
        try {
            JsonNode jsonNode = objectMapper.readTree(stats.data());
            if (jsonNode != null && jsonNode.has("text")) {
                return jsonNode.get("text").asText();
            }
        } catch (Exception e) {
            log.error("Error extracting text from stats JSONB: {}", e.getMessage());
        }
        return null;
    }

    /**
     * Saves a technical term to the database if it doesn't already exist. Canonicalises
     * the category onto the reserved, shared list so two documents' spellings of the same
     * domain become one category. A stored term folds into a shorter spelling of itself
     * - see below.
     */
    private void saveTerm(TechnicalTermDto termDto, Integer analysisId,
                                              List<TaExtractedTerms> extractedTerms,
                                              CategoryCanonicaliser categoryCanonicaliser,
                                              ConceptCanonicaliser conceptCanonicaliser) {
        try {
            // The result gives the canonical spelling to store and, when a stored term folds onto
            // it, the stored spelling it replaces.
            ConceptCanonicaliser.Canonicalisation concept =
                    conceptCanonicaliser.canonicalise(termDto.getTerm());

            if (concept.replaces() != null) {
                // Rename first, so the lookup below finds the renamed row and does not create a
                // second row for the same concept.
                renameStoredTerm(analysisId, concept.replaces(), concept.canonical(), extractedTerms);
            }

            // Only create the term if it isn't already stored for this analysis.
            Optional<TaExtractedTerms> existingTerm = termRepository
                    .findByOpportunityTermForAnAnalysis(analysisId, concept.canonical());

            // An existing term is left as is: no frequency increment and no category change, so
            // its first sighting's category is kept.
            if (existingTerm.isEmpty()) {
                // Create new term
                TaExtractedTerms newTerm = new TaExtractedTerms();
                newTerm.setTaAnalysesId(analysisId);
                newTerm.setTerm(concept.canonical());
                // The category is mapped onto the canonicaliser's list, which starts with the
                // reserved shared categories when reconciliation returned any.
                newTerm.setCategory(categoryCanonicaliser.canonicalise(termDto.getCategory()));
                // A placeholder of 1; updateTermsFrequencyCount later overwrites it with the
                // counted occurrences.
                newTerm.setFrequencyCount(1);

                TaExtractedTerms createdTerm = termRepository.create(newTerm);
                extractedTerms.add(createdTerm);
                // Logs the category as the LLM returned it, not the canonicalised value that was
                // stored.
                log.debug("Created new term '{}' in category '{}'", concept.canonical(), termDto.getCategory());
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the term is skipped and the batch continues.
            log.error("Error saving term '{}': {}", termDto.getTerm(), e.getMessage(), e);
        }
    }

    /**
     * A later document produced a shorter spelling of a term already stored in this
     * analysis. Persist the rename so the term is not split across two rows.
     */
    private void renameStoredTerm(Integer analysisId, String storedTerm, String canonicalTerm,
                                  List<TaExtractedTerms> extractedTerms) {
        // Does nothing if the stored spelling is no longer found for this analysis.
        termRepository.findByOpportunityTermForAnAnalysis(analysisId, storedTerm)
                .ifPresent(stored -> {
                    stored.setTerm(canonicalTerm);
                    termRepository.update(stored);
                    // Keep the in-memory list in step with the renamed row, so later
                    // lookups by term use the new spelling.
                    extractedTerms.replaceAll(term ->
                            term.getId() != null && term.getId().equals(stored.getId()) ? stored : term);
                    log.debug("Folded stored term '{}' onto shorter spelling '{}'", storedTerm, canonicalTerm);
                });
    }

    /** Where a batch sits in its document, as start and end percentages. */
    private record BatchPosition(double startPercent, double endPercent) {
    }

    /** Everything one document's extraction needs, so the batch path carries it once. */
    private record ExtractionContext(
            String contextHint,
            DocumentRegionMap regionMap,
            CategoryCanonicaliser categoryCanonicaliser,
            ConceptCanonicaliser conceptCanonicaliser,
            LlmCallAttribution attribution) {
    }

    /** A document paired with the classification context it should be extracted with. */
    private record ClassifiedDocument(TaOpportunityDocumentDto document, String contextHint) {
    }

    /**
     * Updates frequency counts for extracted terms based on actual occurrences in the
     * analysis's documents.
     */
    public void updateTermsFrequencyCount(List<TaExtractedTerms> opportunities, TaAnalyses analysis) {
        // A null or empty list is a no-op, not an error.
        if (opportunities == null || opportunities.isEmpty()) {
            log.info("No opportunities to update term counts for");
            return;
        }

        opportunities.forEach(opportunity -> {
            // One repository query per term, counting occurrences across the analysis's documents
            // within the workspace.
            Integer termCount = termRepository.getTermCountIntoFromOpportunitiesDocumentsInTheAnalysis(
                    opportunity.getTerm(),
                    analysis.getId(),
                    analysis.getWorkspaceId()
            );

            // A null or zero count leaves the stored value, e.g. the placeholder 1, unchanged and
            // skips the update.
            if (termCount != null && termCount > 0) {
                opportunity.setFrequencyCount(termCount);
                termRepository.update(opportunity);
            }
        });
    }


}
