/*
 * Runs a one-off term-extraction experiment over an opportunity's requirement documents with a
 * caller-supplied extraction prompt, and returns or streams the accepted terms, token counts and
 * timings. Both entry points resolve the opportunity, then run the same extraction pass, which is
 * pinned to one LLM provider and walks documents one at a time. For each document the pass
 * classifies its genre once, reads its paragraphs in batches, and validates each returned term
 * against that batch's text. A single ExtractionRun collects results across all documents, and an
 * ExtractionProgress sink decides whether progress goes to the log or to an SSE connection.
 * Nothing is persisted, and results can be exported as CSV.
 */
package com.calvitra.technicalalignment.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentParagraph;
import com.calvitra.documentstore.db.tables.pojos.Opportunity;
import com.calvitra.documentstore.db.tables.pojos.TaExtractedTerms;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmProviderPins;
import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.llmusage.LlmUsageFeature;
import com.calvitra.llmusage.LlmUsageSubFeature;
import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;
import com.calvitra.sse.service.EnhancedSseService;
import com.calvitra.technicalalignment.dto.ExtractedTermResultDto;
import com.calvitra.technicalalignment.dto.PromptTestRequestDto;
import com.calvitra.technicalalignment.dto.PromptTestResultDto;
import com.calvitra.technicalalignment.dto.TaOpportunityDocumentDto;
import com.calvitra.technicalalignment.dto.TaOpportunityDto;
import com.calvitra.technicalalignment.dto.TechnicalTermDto;
import com.calvitra.technicalalignment.llm.advisor.PhasedTokenUsage;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentTermRepository;
import com.calvitra.technicalalignment.service.TaAnalysisRunRecorder.TokenPhase;
import com.calvitra.utils.CSVUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Service for testing different prompt configurations against an opportunity's documents.
 *
 * Paragraphs are streamed from the repository and processed in batches rather than
 * loaded all at once.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class PromptExperimentationService {

  // ---- SSE event names ----

  private static final String PROGRESS_EVENT = "progress";
  /**
   * Sent both for terminal lookup failures through failStream and for any exception caught in the
   * streaming entry point.
   */
  private static final String ERROR_EVENT = "error";

  // ---- Progress payload keys ----

  private static final String STATUS_KEY = "status";
  /**
   * Paired with STATUS_KEY in every progress payload so the client can tell which phase a status
   * line belongs to.
   */
  private static final String STAGE_KEY = "stage";

  // ---- Progress payload stage markers ----

  private static final String INITIALIZATION_STAGE = "initialization";
  private static final String EXTRACTION_STAGE = "extraction";

  // ---- Display names ----

  private static final String UNNAMED_DOCUMENT_PREFIX = "Document ";

  // ---- Processing-step constants ----

  private static final int FIRST_BATCH_NUMBER = 1;
  /**
   * Reported as totalBatchesProcessed in every result, full or empty, because the pass does not
   * count batches.
   */
  private static final int BATCHES_PROCESSED_UNTRACKED = 0;

  /**
   * Supplies both lookups for an opportunity: the workspace-scoped one that carries the document
   * list, and the id-only one that returns the Opportunity row used for its title.
   */
  private final TechnicalAlignmentTermRepository termRepository;
  /**
   * Provides the paragraph streams and the paragraph count. The streams are closed with
   * try-with-resources wherever they are opened.
   */
  private final NextgenDocumentParagraphRepository paragraphRepository;
  private final LLMService llmService;
  private final PromptProvider promptProvider;
  private final ObjectMapper objectMapper;
  private final EnhancedSseService enhancedSseService;

  /**
   * Tests prompts using a workspace-scoped opportunity lookup.
   *
   * @param request The prompt testing request with custom prompts (synonymPrompt ignored)
   * @param initiator The user running the experiment, to whom LLM spend is attributed
   * @return The test results with extracted terms and metrics
   */
  public PromptTestResultDto testPrompts(PromptTestRequestDto request, LlmCallInitiator initiator) {
    // Synchronous path, where progress only reaches the log through LoggingProgress and the whole
    // result is returned at the end.
    log.info("Starting prompt testing for opportunity {} with batch size {}",
      request.getOpportunityId(), request.getParagraphBatchSize());

    long overallStartTime = System.currentTimeMillis();

    // Step 1: Fetch opportunity and verify documents exist
    var source = resolveSource(request);
    // An unknown opportunity returns an empty result named "Unknown", while a known opportunity
    // with no documents keeps its real title.
    if (!source.found()) {
      log.warn("No opportunity found with ID {} in workspace {}",
        request.getOpportunityId(), request.getWorkspaceId());
      return buildEmptyResult(request.getOpportunityId());
    }
    if (!source.hasDocuments()) {
      log.warn("No requirement documents found for opportunity {}", request.getOpportunityId());
      return buildEmptyResult(request.getOpportunityId(), source.opportunityName());
    }

    // Step 2: Extract terms using experiment-attributed LLM calls
    // (technical_alignment / prompt_experiment).
    log.info("Starting term extraction for {} documents", source.documents().size());
    // The attribution is built once here and carried in the ExtractionRun, so every genre and
    // extraction call in the pass is billed to the same initiator and sub-feature.
    var extraction = extractTerms(request, source.documents(), new LoggingProgress(),
      experimentAttribution(initiator));
    // This logs the size of extractedTerms, which keeps one row per accepted occurrence, so it can
    // exceed the unique count that the result metrics report.
    log.info("Term extraction completed in {} ms. Total terms: {}",
      extraction.extractionDurationMs, extraction.extractedTerms.size());

    // Covers the lookup and result-building time as well as extraction, so it is always at least
    // extractionDurationMs.
    long totalDuration = System.currentTimeMillis() - overallStartTime;

    // Step 3: Build and return result
    return buildResult(request.getOpportunityId(), source, extraction, totalDuration);
  }

  /**
   * Tests prompts with Server-Sent Events (SSE) streaming for real-time progress updates.
   * This method runs asynchronously and sends progress events to the client via SSE.
   *
   * @param request The prompt testing request with custom prompts (synonymPrompt ignored)
   * @param initiator The user running the experiment, to whom LLM spend is attributed
   */
  @Async
  public void testPromptsWithStreaming(PromptTestRequestDto request, LlmCallInitiator initiator) {
    // A missing connection id means there is nowhere to send events, so the method returns before
    // doing any work.
    var connectionId = request.getConnectionId();
    if (connectionId == null || connectionId.isEmpty()) {
      log.error("No connectionId provided for streaming prompt test");
      return;
    }

    // Every step below is inside this try, so an exception sends an error event to the client
    // rather than escaping the async executor.
    try {
      // Because of @Async, a call made through the Spring proxy returns to its caller at once, and
      // this body runs on a task executor thread.
      log.info("Starting streaming prompt test for opportunity {} with connectionId {}",
        request.getOpportunityId(), connectionId);

      // Send initial test started event
      sendProgressEvent(connectionId, "test_started", Map.of(
        "opportunityId", request.getOpportunityId(),
        STATUS_KEY, "Initializing..."
      ));

      // The timer starts after the test_started event, so the time to send that first event is not
      // counted in totalDuration.
      long overallStartTime = System.currentTimeMillis();

      // Step 1: Fetch opportunity and verify documents exist
      sendProgressEvent(connectionId, PROGRESS_EVENT, Map.of(
        STATUS_KEY, "Fetching opportunity documents...",
        STAGE_KEY, INITIALIZATION_STAGE
      ));

      var source = resolveSource(request);
      // Unlike the synchronous path, lookup failures end the stream with an error event and a
      // completion instead of sending an empty result.
      if (!source.found()) {
        failStream(connectionId, "No opportunity found");
        return;
      }
      if (!source.hasDocuments()) {
        failStream(connectionId, "No requirement documents found");
        return;
      }

      // Map.of rejects null values, so every value put in these payloads must be non-null, or the
      // call throws into the catch below.
      sendProgressEvent(connectionId, PROGRESS_EVENT, Map.of(
        STATUS_KEY, String.format("Found %d document(s)", source.documents().size()),
        STAGE_KEY, INITIALIZATION_STAGE,
        "documentsFound", source.documents().size()
      ));

      // Step 2: Extract terms with progress updates,
      // under the experimenter's identity (technical_alignment / prompt_experiment).
      var extraction = extractTerms(request, source.documents(), new SseProgress(connectionId),
        experimentAttribution(initiator));

      // Step 3: Send final results
      sendProgressEvent(connectionId, PROGRESS_EVENT, Map.of(
        STATUS_KEY, String.format("Extracted %d unique terms in %s",
          extraction.uniqueTerms.size(), formatDuration(extraction.extractionDurationMs)),
        STAGE_KEY, "extraction_complete",
        "totalTerms", extraction.uniqueTerms.size(),
        "duration", extraction.extractionDurationMs
      ));

      // Build and send final results
      long totalDuration = System.currentTimeMillis() - overallStartTime;
      // This is the same result object the synchronous entry point returns, embedded whole in the
      // test_complete payload.
      var results = buildResult(request.getOpportunityId(), source, extraction, totalDuration);

      // Send completion event with full results
      sendProgressEvent(connectionId, "test_complete", Map.of(
        "results", results,
        "totalDuration", totalDuration
      ));
      enhancedSseService.complete(connectionId, Map.of(STATUS_KEY, "complete"));

      log.info("Streaming prompt test completed for opportunity {}. Terms: {}",
        request.getOpportunityId(), extraction.uniqueTerms.size());

    } catch (Exception e) {
      // Event sends never throw, because sendProgressEvent swallows its own failures, so errors
      // reaching here come from the lookup, extraction or result building.
      log.error("Error in streaming prompt test for opportunity {}: {}",
        request.getOpportunityId(), e.getMessage(), e);

      failStream(connectionId, "Failed to complete test: " + e.getMessage());
    }
  }

  /**
   * Gets the current default prompts from the prompt provider.
   *
   * @return Map containing the default extraction and synonym prompts
   */
  public Map<String, String> getCurrentPrompts() {
    // Returns a fresh mutable map on each call, holding only the provider's defaults and not
    // anything from an experiment request.
    Map<String, String> prompts = new HashMap<>();

    prompts.put("extractionPrompt",
      promptProvider.getPrompt("extract_technical_terms"));
    prompts.put("synonymPrompt",
      promptProvider.getPrompt("generate_synonyms"));

    return prompts;
  }

  /**
   * Resolves an opportunity source from the request — the opportunity and the requirement
   * documents behind it. Finds nothing and carries no documents when the opportunity is
   * unknown under the requested workspace.
   */
  private OpportunitySource resolveSource(PromptTestRequestDto request) {
    // This workspace-scoped lookup returns a list, and only its first element's documents are
    // used.
    var opportunities = termRepository.findOpportunityById(
      request.getOpportunityId(),
      request.getWorkspaceId()
    );
    // A null or empty list means the opportunity is not visible in that workspace, so both record
    // fields are null and found() is false.
    if (opportunities == null || opportunities.isEmpty()) {
      return new OpportunitySource(null, null);
    }

    var documents = opportunities.get(0).getDocuments();
    // Fetches the Opportunity row by id alone so its title is available. orElseThrow throws if
    // this lookup finds nothing, even though the scoped lookup did.
    var opportunity = termRepository.findOpportunityById(request.getOpportunityId()).orElseThrow();
    return new OpportunitySource(opportunity, documents);
  }

  /**
   * How an experimental extraction's LLM calls are attributed: the initiating user,
   * technical alignment as the feature, and the prompt experiment as the sub-feature.
   */
  private static LlmCallAttribution experimentAttribution(LlmCallInitiator initiator) {
    // The sub-feature keeps experiment spend apart from ordinary technical-alignment usage
    // carrying the same initiator.
    return LlmCallAttribution.of(initiator, LlmUsageFeature.TECHNICAL_ALIGNMENT)
        .withSubFeature(LlmUsageSubFeature.PROMPT_EXPERIMENT);
  }

  /**
   * Runs the whole extraction pass — genre classification and extraction calls — pinned to a
   * single provider for {@code TECHNICAL_ALIGNMENT} (see {@link LlmProviderPins}).
   */
  private ExtractionRun extractTerms(
      PromptTestRequestDto request,
      List<TaOpportunityDocumentDto> documents,
      ExtractionProgress progress,
      LlmCallAttribution attribution) {
    // All work inside the lambda, including genre classification for every document, runs under
    // the pin. Calls made after pinning returns are not covered by it.
    return LlmProviderPins.pinning(
      LlmFeature.TECHNICAL_ALIGNMENT,
      () -> extractTermsOnOneProvider(request, documents, progress, attribution));
  }

  /**
   * Extracts terms from the opportunity's documents one document at a time, timing the pass.
   */
  private ExtractionRun extractTermsOnOneProvider(
      PromptTestRequestDto request,
      List<TaOpportunityDocumentDto> documents,
      ExtractionProgress progress,
      LlmCallAttribution attribution) {

    // One run per pass. Every document and batch mutates it in place, and buildResult reads it
    // only after the loop finishes.
    var extraction = new ExtractionRun(attribution);
    long extractionStartTime = System.currentTimeMillis();

    // Process EACH document separately to avoid cross-document paragraph mixing.
    // Within each document, classify genre once and reuse the hint across every paragraph batch.
    for (int documentIndex = 0; documentIndex < documents.size(); documentIndex++) {
      var document = documents.get(documentIndex);
      var name = displayName(document);

      // Document numbers are 1-based for display, so the second of three documents reports 2 of 3.
      progress.documentStarted(documentIndex + 1, documents.size(), name);

      extractFromDocument(request, document, name, extraction, progress);
    }

    // Measured around the document loop only, so it excludes the provider-pinning setup and result
    // building.
    extraction.extractionDurationMs = System.currentTimeMillis() - extractionStartTime;
    return extraction;
  }

  /** Streams a single document's paragraphs in batches and accumulates the extracted terms. */
  private void extractFromDocument(
      PromptTestRequestDto request,
      TaOpportunityDocumentDto document,
      String documentName,
      ExtractionRun extraction,
      ExtractionProgress progress) {

    // Single-element arrays let the forEach lambda update counts it cannot reassign as captured
    // locals.
    int[] paragraphCounter = {0}; // Mutable counter for lambda
    int[] documentTermCounter = {0}; // Track terms for this document

    // Classify document genre once at the start. See GenreSampleBuilder.
    var contextHint = classifyGenre(document, extraction.attribution, extraction.usage);

    // Stream paragraphs and process in batches - avoids loading all into memory
    try (var paragraphStream = paragraphRepository.streamParagraphsByDocumentId(document.getDocumentId())) {

      // Holds at most one batch at a time. After a full batch is processed it is cleared, not
      // replaced, so the lambda keeps the same list.
      List<NextgenDocumentParagraph> paragraphBatch = new ArrayList<>();

      paragraphStream.forEach(paragraph -> {
        paragraphBatch.add(paragraph);
        paragraphCounter[0]++;

        // When batch is full, process it immediately
        if (paragraphBatch.size() == request.getParagraphBatchSize()) {
          // A batch is flushed only when its size equals the batch size exactly. With a batch size
          // of 3 and 7 paragraphs, flushes happen at 3 and 6, and the last paragraph goes through
          // the partial-batch call below. If the size is 0 or less, this never matches and the
          // whole document becomes one final batch.
          int batchTerms = processParagraphBatch(
            paragraphBatch, request.getExtractionPrompt(), documentName, contextHint, extraction);

          // Counts terms accepted from this document, duplicates included, which differs from the
          // unique-term total shared across the run.
          documentTermCounter[0] += batchTerms;
          paragraphBatch.clear(); // Clear batch to free memory

          // Reports the running paragraph count for this document and the unique-term count for
          // the whole run. Only full batches send this update, so the final partial batch does
          // not.
          progress.batchCompleted(documentName, paragraphCounter[0], extraction.uniqueTerms.size());
        }
      });

      // Process any remaining paragraphs in the final partial batch
      if (!paragraphBatch.isEmpty()) {
        // The final partial batch is processed here and adds to the term count, but it fires no
        // batchCompleted event.
        int batchTerms = processParagraphBatch(
          paragraphBatch, request.getExtractionPrompt(), documentName, contextHint, extraction);
        documentTermCounter[0] += batchTerms;
      }

      // Added only when streaming finishes normally. An exception skips this, so that document's
      // paragraphs are left out of totalParagraphs.
      extraction.totalParagraphs += paragraphCounter[0];

    } catch (Exception e) {
      // Errors are logged and swallowed per document, so the pass goes on with the next document
      // and keeps any terms already accepted.
      log.error("Error processing document {}: {}", documentName, e.getMessage(), e);
    }

    // Store term count per document
    extraction.termsPerDocument.put(documentName, documentTermCounter[0]);
  }

  /**
   * Classifies the document's genre from a sample of its paragraph texts. The call is
   * attributed to the experimenting user ({@code attribution}) and its tokens accumulate
   * into the {@code GENRE_CLASSIFY} bucket.
   */
  private String classifyGenre(TaOpportunityDocumentDto document,
                               LlmCallAttribution attribution,
                               PhasedTokenUsage<TokenPhase> usage) {
    // The usage callback records this call's prompt and completion tokens under GENRE_CLASSIFY on
    // the run's shared PhasedTokenUsage.
    return llmService.classifyDocumentGenre(
      buildGenreSample(document.getDocumentId()), attribution,
      (prompt, completion) -> usage.record(TokenPhase.GENRE_CLASSIFY, prompt, completion));
  }

  /**
   * Processes a batch of paragraphs and extracts terms (no synonyms are generated).
   * Returns the number of terms accepted from this batch.
   *
   * <p>Each LLM-extracted term is re-checked against its paragraph batch via {@link
   * ExtractedTermValidator}: terms failing the term-shape rules or not present in the batch
   * text are discarded and logged at debug level.
   */
  private int processParagraphBatch(
    List<NextgenDocumentParagraph> paragraphs,
    String customPrompt,
    String documentName,
    String contextHint,
    ExtractionRun extraction
  ) {
    // Extract paragraph texts from JSONB stats using Jackson
    List<String> paragraphTexts = paragraphs.stream()
      .map(p -> extractTextFromStats(p.getStats()))
      .filter(text -> text != null && !text.trim().isEmpty())
      .toList();

    // A batch whose paragraphs all lack stats, lack a "text" field or are blank makes no LLM call
    // and adds no terms.
    if (paragraphTexts.isEmpty()) {
      return 0;
    }

    // Per-batch text that extracted terms must be found in.
    String combinedText = String.join(" ", paragraphTexts);

    // Extract terms with the custom prompt and the genre classification carried from the
    // caller (classified once per document). Accumulate the pass's token usage into the
    // EXTRACT bucket.
    List<TechnicalTermDto> extractedTerms = llmService.extractTechnicalTermsWithCustomPrompt(
      paragraphTexts, customPrompt, contextHint, extraction.attribution,
      (prompt, completion) -> extraction.usage.record(TokenPhase.EXTRACT, prompt, completion));

    // Process extracted terms (no synonyms generated for prompt experimentation)
    int termsAdded = 0;
    // Terms are checked in the order the LLM returned them. A rejected term is dropped without
    // changing termsAdded.
    for (TechnicalTermDto termDto : extractedTerms) {
      // Drop any term that fails the shape rules or isn't present in the paragraph batch.
      if (!ExtractedTermValidator.hasValidShape(termDto.getTerm())) {
        log.debug("Rejecting term '{}' - fails term shape rules", termDto.getTerm());
        continue;
      }
      // The check runs against the space-joined text of the whole batch, so a term may match
      // across the boundary between two paragraphs.
      if (!ExtractedTermValidator.isPresentInText(termDto.getTerm(), combinedText)) {
        log.debug("Rejecting term '{}' - not found in the paragraph batch", termDto.getTerm());
        continue;
      }

      // Lowercasing makes "API" and "api" one unique entry. The first spelling and category seen
      // win, and later matches do not update them.
      String termKey = termDto.getTerm().toLowerCase();

      // Add to unique terms if not already present
      if (!extraction.uniqueTerms.containsKey(termKey)) {
        // TaExtractedTerms is used here only as an in-memory holder of the term and category, and
        // is never saved.
        TaExtractedTerms tempTerm = new TaExtractedTerms();
        tempTerm.setTerm(termDto.getTerm());
        tempTerm.setCategory(termDto.getCategory());
        // This assignment and the reporting row below are independent: every accepted occurrence
        // gets a row, while only new keys reach uniqueTerms.
        extraction.uniqueTerms.put(termKey, tempTerm);
      }

      // Add to extracted terms list for reporting (empty synonyms - not needed for testing)
      extraction.extractedTerms.add(ExtractedTermResultDto.builder()
        .term(termDto.getTerm())
        .category(termDto.getCategory())
        .sourceDocumentName(documentName)
        .batchNumber(FIRST_BATCH_NUMBER)
        .synonyms(new ArrayList<>()) // Empty - synonyms not generated for experimentation
        .build());

      // This counts every accepted row, including case-insensitive repeats of terms already in
      // uniqueTerms.
      termsAdded++;
    }

    return termsAdded;
  }

  /**
   * Builds the genre-classification sample by streaming the document's paragraph stats one at
   * a time (see {@link GenreSampleBuilder}). Returns an empty sample when the document has no
   * paragraphs.
   */
  private String buildGenreSample(Integer documentId) {
    // The count is taken up front and passed to GenreSampleBuilder along with the stream. It also
    // avoids opening a stream for an empty document.
    int paragraphCount = paragraphRepository.countParagraphsByDocumentIds(List.of(documentId));
    if (paragraphCount <= 0) {
      // An empty document sends an empty sample to classifyDocumentGenre rather than skipping
      // classification.
      return "";
    }
    try (var statsStream = paragraphRepository.streamParagraphsStatsByDocumentId(documentId)) {
      // The repository streams raw stats strings, so each one is wrapped as JSONB to reuse the
      // same text extraction as the batch path. Paragraphs without text map to null.
      String sample = GenreSampleBuilder.build(
        statsStream.map(stats -> extractTextFromStats(JSONB.jsonb(stats))), paragraphCount);
      log.info("Built genre sample for document {}: {} chars from {} paragraphs",
        documentId, sample.length(), paragraphCount);
      return sample;
    }
  }

  /**
   * Extracts the text from the paragraph stats JSONB using Jackson.
   */
  private String extractTextFromStats(JSONB stats) {
    if (stats == null) {
      return null;
    }

    try {
      // Parses the JSONB's raw string each time. A paragraph whose stats are malformed JSON is
      // logged and treated like one with no text.
      var jsonNode = objectMapper.readTree(stats.data());
      if (jsonNode == null || !jsonNode.has("text")) {
        return null;
      }
      // asText returns the textual form of non-string values too, for example "42" for a number. A
      // JSON null under "text" gives the string "null".
      return jsonNode.get("text").asText();
    } catch (Exception e) {
      log.error("Error extracting text from stats JSONB: {}", e.getMessage());
      return null;
    }
  }

  /**
   * Builds the final test result.
   */
  private PromptTestResultDto buildResult(
    Integer opportunityId,
    OpportunitySource source,
    ExtractionRun extraction,
    long totalDurationMs
  ) {
    // Token totals come from all phases together, genre classification and extraction, for the
    // whole pass.
    var metrics = PromptTestResultDto.ExecutionMetrics.builder()
      .extractionDurationMs(extraction.extractionDurationMs)
      .totalDurationMs(totalDurationMs)
      .totalTermsExtracted(extraction.uniqueTerms.size())
      .totalBatchesProcessed(BATCHES_PROCESSED_UNTRACKED)
      .promptTokens(extraction.usage.promptTotal())
      .completionTokens(extraction.usage.completionTotal())
      .totalTokens(totalOrNull(extraction.usage.promptTotal(), extraction.usage.completionTotal()))
      .llmCalls(extraction.usage.llmCalls())
      .extractionDurationFormatted(formatDuration(extraction.extractionDurationMs))
      .totalDurationFormatted(formatDuration(totalDurationMs))
      .build();

    // Document names are recomputed with displayName in source order, while termsPerDocument holds
    // only the documents the loop reached. Documents that share a display name share one map
    // entry, and the later count replaces the earlier one.
    var documentsSummary = PromptTestResultDto.DocumentsSummary.builder()
      .totalDocuments(source.documents().size())
      .totalParagraphs(extraction.totalParagraphs)
      .documentNames(source.documents().stream().map(PromptExperimentationService::displayName).toList())
      .termsPerDocument(extraction.termsPerDocument)
      .build();

    // Terms are returned as the per-occurrence extractedTerms list, so the same term can appear
    // once for each batch or document it was accepted in.
    return PromptTestResultDto.builder()
      .opportunityId(opportunityId)
      .opportunityName(source.opportunityName())
      .extractedTerms(extraction.extractedTerms)
      .metrics(metrics)
      .documentsSummary(documentsSummary)
      .build();
  }

  /**
   * Builds empty result when no opportunity or no documents are found.
   */
  private PromptTestResultDto buildEmptyResult(Integer opportunityId) {
    return buildEmptyResult(opportunityId, "Unknown");
  }

  /**
   * Token fields are null rather than zero, matching what totalOrNull yields when no usage was
   * reported.
   */
  private PromptTestResultDto buildEmptyResult(Integer opportunityId, String opportunityName) {
    var metrics = PromptTestResultDto.ExecutionMetrics.builder()
      .extractionDurationMs(0L)
      .totalDurationMs(0L)
      .totalTermsExtracted(0)
      .totalBatchesProcessed(BATCHES_PROCESSED_UNTRACKED)
      .promptTokens(null)
      .completionTokens(null)
      .totalTokens(null)
      .llmCalls(0)
      .extractionDurationFormatted("0s")
      .totalDurationFormatted("0s")
      .build();

    var summary = PromptTestResultDto.DocumentsSummary.builder()
      .totalDocuments(0)
      .totalParagraphs(0)
      .documentNames(new ArrayList<>())
      .termsPerDocument(new HashMap<>())
      .build();

    return PromptTestResultDto.builder()
      .opportunityId(opportunityId)
      .opportunityName(opportunityName)
      .extractedTerms(new ArrayList<>())
      .metrics(metrics)
      .documentsSummary(summary)
      .build();
  }

  /** Resolves the document's human-readable name, falling back to a synthetic one. */
  private static String displayName(TaOpportunityDocumentDto document) {
    // For example, an unnamed document with id 42 displays as "Document 42".
    return document.getDocumentName() != null ? document.getDocumentName() : UNNAMED_DOCUMENT_PREFIX + document.getDocumentId();
  }

  /** Sums prompt + completion tokens, or null when no token usage was reported at all. */
  private Integer totalOrNull(Integer prompt, Integer completion) {
    // Both sides null means nothing was reported. If one side is present, the missing side counts
    // as 0, so 120 prompt tokens and a null completion total 120.
    if (prompt == null && completion == null) {
      return null;
    }
    return (prompt == null ? 0 : prompt) + (completion == null ? 0 : completion);
  }

  /**
   * Output sink for extraction-phase progress. The non-streaming entry point logs only, while
   * the streaming entry point emits SSE progress events — both run the same
   * {@link #extractTerms} extraction pass through this sink.
   */
  private interface ExtractionProgress {
    /** Fired before a document's paragraph batches are extracted. */
    default void documentStarted(int documentNumber, int totalDocuments, String documentName) {
    }

    /** Fired after a full paragraph batch is processed. */
    default void batchCompleted(String documentName, int paragraphsProcessed, int uniqueTerms) {
    }
  }

  /** Accumulated paragraphs, terms and phased token usage across the whole extraction pass. */
  private static final class ExtractionRun {
    /**
     * Fixed at construction, so every LLM call in the pass uses the same attribution.
     */
    private final LlmCallAttribution attribution;
    private final List<ExtractedTermResultDto> extractedTerms = new ArrayList<>();
    /**
     * Insertion-ordered, so per-document counts come out in the order the documents were
     * processed.
     */
    private final Map<String, Integer> termsPerDocument = new LinkedHashMap<>();
    /**
     * Keyed by the lowercased term. Its size is the unique-term figure reported in metrics and
     * progress events.
     */
    private final Map<String, TaExtractedTerms> uniqueTerms = new HashMap<>();
    private final PhasedTokenUsage<TokenPhase> usage = new PhasedTokenUsage<>();
    private int totalParagraphs;
    private long extractionDurationMs;

    private ExtractionRun(LlmCallAttribution attribution) {
      this.attribution = attribution;
    }
  }

  /** Minimal sink — the non-streaming path has no mid-pass client to report to. */
  private static final class LoggingProgress implements ExtractionProgress {
    /**
     * Only documentStarted is overridden, so batch completions are silent on this path.
     */
    @Override
    public void documentStarted(int documentNumber, int totalDocuments, String documentName) {
      log.info("Processing document: {}", documentName);
    }
  }

  /** Streaming sink — forwards extraction progress to the client over SSE. */
  private final class SseProgress implements ExtractionProgress {
    /**
     * The inner class is non-static so it can call the enclosing service's sendProgressEvent.
     */
    private final String connectionId;

    private SseProgress(String connectionId) {
      this.connectionId = connectionId;
    }

    @Override
    public void documentStarted(int documentNumber, int totalDocuments, String documentName) {
      // currentDocument is the same 1-based number used in the status text.
      sendProgressEvent(connectionId, PROGRESS_EVENT, Map.of(
        STATUS_KEY, String.format("Extracting terms from document %d of %d: %s",
          documentNumber, totalDocuments, documentName),
        STAGE_KEY, EXTRACTION_STAGE,
        "currentDocument", documentNumber,
        "totalDocuments", totalDocuments,
        "documentName", documentName
      ));
    }

    @Override
    public void batchCompleted(String documentName, int paragraphsProcessed, int uniqueTerms) {
      sendProgressEvent(connectionId, PROGRESS_EVENT, Map.of(
        STATUS_KEY, String.format("Processing %s... (%d paragraphs)", documentName, paragraphsProcessed),
        STAGE_KEY, EXTRACTION_STAGE,
        "paragraphsProcessed", paragraphsProcessed,
        "termsExtracted", uniqueTerms
      ));
    }
  }

  /** A resolved opportunity plus its requirement documents; empty when the opportunity is unknown. */
  private record OpportunitySource(Opportunity opportunity, List<TaOpportunityDocumentDto> documents) {
    /**
     * Lookups that found nothing set both fields to null, so found() is checked before
     * hasDocuments().
     */
    private boolean found() {
      return opportunity != null;
    }

    /**
     * An opportunity can be found yet have a null or empty document list, which both entry points
     * treat as "no documents".
     */
    private boolean hasDocuments() {
      return documents != null && !documents.isEmpty();
    }

    /**
     * Dereferences opportunity, so callers use it only after found() has returned true.
     */
    private String opportunityName() {
      return opportunity.getTitle();
    }
  }

  /**
   * Formats a duration in milliseconds into a human-readable string.
   * Formats:
   * - Less than 1 minute: "12.5s"
   * - Less than 1 hour: "5m 30s"
   * - 1 hour or more: "2h 15m 30s"
   *
   * @param durationMs Duration in milliseconds
   * @return Formatted duration string
   */
  private String formatDuration(long durationMs) {
    // Whole seconds are truncated, so the minute and hour formats drop the sub-second part: 75500
    // ms gives "1m 15s".
    long seconds = durationMs / 1000;

    // Below 60 s the millisecond value keeps one decimal, so 12500 ms gives "12.5s". String.format
    // uses the default locale for the decimal separator.
    if (seconds < 60) {
      // Less than 1 minute - show with one decimal place
      return String.format("%.1fs", durationMs / 1000.0);
    } else if (seconds < 3600) {
      // Less than 1 hour - show minutes and seconds
      long minutes = seconds / 60;
      long remainingSeconds = seconds % 60;
      return String.format("%dm %ds", minutes, remainingSeconds);
    } else {
      // 1 hour or more - show hours, minutes, and seconds
      long hours = seconds / 3600;
      // Minutes within the current hour: 8130 s gives 2 hours, 930 s left over, 15 minutes, and 30
      // seconds, shown as "2h 15m 30s".
      long minutes = (seconds % 3600) / 60;
      long remainingSeconds = seconds % 60;
      return String.format("%dh %dm %ds", hours, minutes, remainingSeconds);
    }
  }

  /**
   * Converts test results to CSV format.
   * Columns: Term, Category, Synonyms (semicolon-separated), Source Document
   * Results are sorted by Category (ascending), then by Term (ascending, case-insensitive).
   */
  public String convertResultsToCsv(PromptTestResultDto results) throws IOException {
    // Sort extracted terms by Category (ascending), then by Term (ascending, case-insensitive)
    List<ExtractedTermResultDto> sortedTerms = new ArrayList<>(results.getExtractedTerms());
    // Sorts a copy so the DTO's own term list keeps its original order. Null categories and terms
    // compare as empty strings, so they sort first.
    sortedTerms.sort((a, b) -> {
      // First compare by category
      String categoryA = a.getCategory() != null ? a.getCategory() : "";
      String categoryB = b.getCategory() != null ? b.getCategory() : "";
      int categoryComparison = categoryA.compareToIgnoreCase(categoryB);

      if (categoryComparison != 0) {
        return categoryComparison;
      }

      // If categories are the same, sort by term (case-insensitive)
      String termA = a.getTerm() != null ? a.getTerm() : "";
      String termB = b.getTerm() != null ? b.getTerm() : "";
      return termA.compareToIgnoreCase(termB);
    });

    // The header row goes first and is not sorted, so it always stays at the top of the CSV
    // output.
    List<String[]> rows = new ArrayList<>();

    // Add header
    rows.add(new String[]{"Term", "Category", "Synonyms", "Source Document"});

    // Add data rows
    for (ExtractedTermResultDto term : sortedTerms) {
      // Null fields become empty cells. Synonyms are joined with "; ", and this service always
      // builds them as empty lists, so that column is blank for its own results.
      rows.add(new String[]{
        Objects.toString(term.getTerm(), ""),
        Objects.toString(term.getCategory(), ""),
        term.getSynonyms() != null ? String.join("; ", term.getSynonyms()) : "",
        Objects.toString(term.getSourceDocumentName(), "")
      });
    }

    return CSVUtils.formatToCSV(rows);
  }

  /** Reports a terminal error and closes the SSE stream. */
  private void failStream(String connectionId, String message) {
    // The error event is sent before the stream is completed, so the client receives the message
    // before the connection is closed.
    sendProgressEvent(connectionId, ERROR_EVENT, Map.of("message", message));
    enhancedSseService.complete(connectionId, Map.of(STATUS_KEY, "error"));
  }

  /**
   * Sends a progress event to the client.
   */
  private void sendProgressEvent(String connectionId, String eventType, Map<String, Object> data) {
    // Send failures are logged and swallowed, so a dropped client does not interrupt extraction or
    // the later events.
    try {
      enhancedSseService.sendMessage(connectionId, eventType, data, null);
    } catch (Exception e) {
      log.error("Failed to send progress event {} to connectionId {}: {}",
        eventType, connectionId, e.getMessage());
    }
  }

}
