/*
 * Turns a set of solicitation documents into text grouped by UCF section label, and prepares
 * document text in other shapes for later outline stages. For classification, a document is read
 * either as stored paragraph rows through the paragraph reader or, when its format needs
 * conversion, as converted source records. Both paths feed a BatchWindow of 300 rows. Each drained
 * window is joined into one text block and sent to the LLM with the compact prompt, and the
 * marker-delimited reply is parsed into per-section text. That text is appended to capped
 * StringBuilders shared across the run. The same two read paths also back the stratified
 * classification sample, the flat character batches and the per-document paragraph batches with
 * section number and page, while admission checks go to OutlineSourceAdmission.
 */
package com.calvitra.proposaloutline.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.paragraphs.Paragraph;
import com.calvitra.paragraphs.ParagraphBatcher;
import com.calvitra.paragraphs.ParagraphReadResult;
import com.calvitra.paragraphs.ParagraphReader;
import com.calvitra.paragraphs.ParagraphSource;
import com.calvitra.proposaloutline.dto.ClassificationResult;
import com.calvitra.proposaloutline.dto.DocumentParagraphBatches;
import com.calvitra.proposaloutline.dto.ParagraphBatch;
import com.calvitra.proposaloutline.dto.ParagraphMetadata;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.exception.OutlineFailureClassifier;
import com.calvitra.proposaloutline.exception.OutlineSourceException;
import com.calvitra.proposaloutline.source.ConvertedOutlineSource;
import com.calvitra.proposaloutline.source.ConvertedOutlineSourceReader;
import com.calvitra.proposaloutline.source.OutlineSourceAdmission;
import com.calvitra.proposaloutline.source.OutlineSourceFormat;
import com.calvitra.proposaloutline.source.OutlineSourceRecord;
import com.calvitra.technicalalignment.service.LLMService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Service for streaming and classifying proposal solicitation documents by UCF (Uniform Contract Format) sections.
 * 
 * - Reads paragraphs from documents and classifies them in fixed-size windows
 * - Classifies content into section types: Section C, Section L, Section M, Section H, Section B
 * - Aggregates classified content using capped StringBuilders to prevent context overflow
 * - Returns a Map of section content ready for synthesis
 */
@Service
public class ProposalDocumentStreamingService {

    private static final Logger log = LoggerFactory.getLogger(ProposalDocumentStreamingService.class);
    
    // Per-paragraph JSON classification prompt template
    private static final String CLASSIFICATION_PROMPT_TEMPLATE = """
        You are an expert Proposal Manager analyzing federal solicitation documents (RFP, RFQ).
        
        TASK:
        Classify the provided list of paragraphs into the standard Uniform Contract Format (UCF) sections.
        
        INPUT:
        A JSON array of strings, where each string is a paragraph from the document.
        
        DEFINITIONS:
        - "Section L": Instructions to Offerors (Instructions, Conditions, and Notices to Bidders).
        - "Section M": Evaluation Factors for Award (Scoring criteria, Basis of Estimate).
        - "Section C": Description/Specifications/Work Statement (PWS, SOW, SOO, Technical Requirements).
        - "Section H": Special Contract Requirements (Clauses specific to this contract).
        - "Section B": Supplies or Services and Prices/Costs (CLINs, Pricing Tables).
        - "Other": Boilerplate, Cover Pages, Table of Contents, or generic headers that do not contain substantive requirements.
        
        OUTPUT FORMAT:
        Return ONLY a valid JSON object where:
        - Keys are the string index of the paragraph in the input array (e.g., "0", "1", "2").
        - Values are the exact Section Label from the definitions above.
        
        EXAMPLE INPUT:
        ["The contractor shall provide...", "The government will evaluate based on...", "Price proposals must be submitted..."]
        
        EXAMPLE OUTPUT:
        {
          "0": "Section C",
          "1": "Section M", 
          "2": "Section L"
        }
        
        CRITICAL RULES:
        - Return ONLY the JSON object. No markdown formatting.
        - Do NOT wrap the JSON in markdown code blocks (no ```json or ```)
        - Classify every paragraph index.
        - Ensure all opening braces { have matching closing braces }
        
        PARAGRAPHS TO CLASSIFY:
        %s
        
        JSON RESPONSE:""";
    
    // Section-grouped classification prompt: LLM reorganizes paragraphs under ===SECTION_X=== markers
    static final String COMPACT_CLASSIFICATION_PROMPT = """
        You are reading text from a U.S. federal solicitation document (RFP/RFQ/RFI).
        The text below is a sequence of fragments (paragraphs, table cells, headers) from the document.
        Many fragments are very short (single words, numbers, table headers) — use surrounding context to understand them.
        
        YOUR TASK:
        Read the entire text as a continuous document, then output the content organized by UCF section type.
        Group related fragments together naturally (e.g., a CLIN number + description + price = one pricing entry).
        
        SECTION DEFINITIONS:
        
        Section L — Instructions to Offerors
          HOW to prepare and submit the proposal: submission deadlines, format requirements,
          page limits, font/margin specs, volume definitions, delivery methods, points of contact.
        
        Section M — Evaluation Factors for Award
          HOW the government will score/evaluate: evaluation factors, weights, ratings,
          basis of award (best value, LPTA), scoring methodology, what offerors must demonstrate.
        
        Section C — Statement of Work / Performance Work Statement
          WHAT the contractor must do: tasks, deliverables, performance standards, KPIs,
          labor categories, personnel qualifications, period of performance, technical requirements.
        
        Section H — Special Contract Requirements
          Contract clauses SPECIFIC to this solicitation: security clearances, key personnel,
          OCI provisions, subcontracting plans, insurance, options, government-furnished items.
          Includes clauses numbered H.1, H.2, etc.
        
        Section B — Supplies or Services and Prices/Costs
          Pricing structure: CLINs, line items, unit prices, contract type (FFP/T&M/CPFF),
          option years, cost ceilings. Includes pricing tables and CLIN descriptions.
        
        RULES:
        - Section headers like "Section A", "Section B - Supplies" tell you where a new section begins
        - Fragments after a section header belong to that section until the next header
        - When in doubt between sections, prefer L/M/C/H/B over omitting content
        - Omit ONLY truly empty content (blank lines) or pure document chrome (page numbers, watermarks)
        - Preserve the original text of each fragment faithfully — do NOT summarize or rewrite
        - If content doesn't clearly fit L/M/C/H/B, include it under the most likely section
        
        OUTPUT FORMAT:
        Use these EXACT section markers. Output ONLY the markers and the content beneath them.
        Skip any section that has no content. Do not add commentary or explanation.
        
        ===SECTION_L===
        (all Section L content here, preserving original text)
        
        ===SECTION_M===
        (all Section M content here)
        
        ===SECTION_C===
        (all Section C content here)
        
        ===SECTION_H===
        (all Section H content here)
        
        ===SECTION_B===
        (all Section B content here)
        
        DOCUMENT TEXT:
        %s
        
        ORGANIZED CONTENT:""";
    
    // Section label for content that fits no UCF section
    public static final String DEFAULT_SECTION_LABEL = "Other";

    // Marker prefix/suffix for section-grouped classification responses
    static final String SECTION_MARKER_PREFIX = "===SECTION_";
    static final String SECTION_MARKER_SUFFIX = "===";

    // Mapping from marker text to section label
    private static final Map<String, String> MARKER_TO_SECTION = Map.of(
        "SECTION_L", "Section L",
        "SECTION_M", "Section M",
        "SECTION_C", "Section C",
        "SECTION_H", "Section H",
        "SECTION_B", "Section B"
    );

    // Stratified classification sample: share of the budget for head, middle and tail
    static final double HEAD_RATIO = 0.5;
    static final double MIDDLE_RATIO = 0.3;
    /**
     * Head and tail are taken by ratio and truncated to int, and the middle receives the budget
     * minus both, so the three parts always add up to the full budget.
     */
    static final double TAIL_RATIO = 0.2;
    /**
     * The middle share of the budget is divided equally among these slices; for example, a
     * 12,000-char middle budget gives 2,400 chars per slice.
     */
    static final int MIDDLE_SLICE_COUNT = 5;
    /**
     * Joins head, middle and tail slices so a reader of the sample can see where text was skipped.
     * It comes on top of the budget, so with up to seven slices a sample can exceed the budget by
     * six marker lengths.
     */
    static final String ELISION_MARKER = "\n\n[...]\n\n";
    
    // Dependencies
    private final NextgenDocumentParagraphRepository paragraphRepository;
    /**
     * Used for document names in progress messages, for format detection in requiresConversion,
     * and for getDocumentDisplayName.
     */
    private final NextgenDocumentRepository nextgenDocumentRepository;
    /**
     * Called only from classifyBatch, once per non-empty window.
     */
    private final LLMService llmService;
    /**
     * Parses each paragraph's raw stats JSON in extractParagraphMetadata.
     */
    private final ObjectMapper objectMapper;

    // Run recording: the phase segment and the token sink.
    @Autowired
    @Lazy
    private OutlineRunRecorder runRecorder = new OutlineRunRecorder(1, 1L);

    // Paragraph capture goes through the paragraph reader.
    @Autowired
    private ParagraphReader paragraphReader;

    /**
     * Reads documents whose format is not plain paragraph rows. Worker-path reads go through
     * readConvertedSource and request-path reads through readConvertedSourceOnRequestPath.
     */
    @Autowired
    @Lazy
    private ConvertedOutlineSourceReader convertedSourceReader;
    // Gates that the document sources are readable for continuation, request and resume paths.
    @Autowired
    @Lazy
    private OutlineSourceAdmission sourceAdmission;

    /**
     * Only the repositories, LLM service and mapper arrive through the constructor. runRecorder,
     * paragraphReader, convertedSourceReader and sourceAdmission are field-injected after
     * construction, so none of them may be used inside this constructor. Field injection replaces
     * runRecorder's initializer value when Spring builds the bean.
     */
    @Autowired
    public ProposalDocumentStreamingService(
            NextgenDocumentParagraphRepository paragraphRepository,
            NextgenDocumentRepository nextgenDocumentRepository,
            LLMService llmService,
            ObjectMapper objectMapper) {
        this.paragraphRepository = paragraphRepository;
        this.nextgenDocumentRepository = nextgenDocumentRepository;
        this.llmService = llmService;
        this.objectMapper = objectMapper;
    }
    
    /**
     * Main method to aggregate and classify documents by section type.
     * Reads each document's paragraphs in windows and classifies content using the LLM.
     *
     * @param outlineId proposal outline id the current attempt is tagged with
     * @param documentIds List of document IDs to process
     * @param workspaceId Workspace ID (logged)
     * @return ClassificationResult containing classified sections and document-to-section mapping
     */
    public ClassificationResult aggregateAndClassifyDocuments(
            OutlineRunRecorder.Segment segment,
            Integer outlineId,
            List<Integer> documentIds,
            Integer workspaceId,
            BiConsumer<ProposalOutlineEventType, String> notify) {
        
        // Null or empty input is reported as COMPLETED, not FAILED, and yields a result with both
        // maps empty.
        if (documentIds == null || documentIds.isEmpty()) {
            log.warn("No document IDs provided for classification");
            notify.accept(ProposalOutlineEventType.COMPLETED, "No documents to process");
            return new ClassificationResult(new HashMap<>(), new HashMap<>());
        }
        
        log.info("Starting document classification for {} documents in workspace {}", 
            documentIds.size(), workspaceId);
        
        notify.accept(ProposalOutlineEventType.STREAMING_AND_CLASSIFYING, 
            String.format("Processing %d documents", documentIds.size()));
        
        // Track content by section type
        Map<String, StringBuilder> sectionBuilders = new HashMap<>();

        // Track which documents contribute to which sections
        Map<Integer, java.util.Set<String>> documentMapping = new HashMap<>();

        try {
            // Phase 1: Stream and Classify
            for (Integer documentId : documentIds) {
                // A missing document row only changes the display name to the id; the id is still
                // processed, and requiresConversion treats it as paragraph rows.
                String documentName = nextgenDocumentRepository.findById(documentId)
                    .map(NextgenDocument::getName)
                    .orElse(String.valueOf(documentId));
                
                notify.accept(ProposalOutlineEventType.STREAMING_AND_CLASSIFYING,
                    String.format("Processing document: %s", documentName));

                // Track which sections this document contributes to
                Set<String> sectionsBeforeProcessing = new HashSet<>(sectionBuilders.keySet());
                
                // Appends this document's classified text into the shared sectionBuilders.
                // Failures on the paragraph-row path are caught inside and reported as FAILED, so
                // the loop continues with the next document.
                processDocumentStreaming(
                    segment, outlineId, documentId, sectionBuilders, notify);

                // After processing, identify which sections this document contributed to
                Set<String> contributedSections = identifyContributedSections(
                    sectionsBeforeProcessing, sectionBuilders);

                // Builder keys are never removed, and identifyContributedSections counts every key
                // that already existed. So once any section exists, every later document is mapped
                // to all sections present; only a document that adds nothing while no section
                // exists gets no entry.
                if (!contributedSections.isEmpty()) {
                    documentMapping.put(documentId, contributedSections);
                    log.debug("Document {} contributed to sections: {}", documentId, contributedSections);
                }
            }
            
            // Phase 2: Assemble Final Job State (Map<String, String>)
            Map<String, String> finalSections = assembleFinalSections(sectionBuilders);
            
            // Reports documentMapping entries, which can be fewer than the documents processed.
            notify.accept(ProposalOutlineEventType.STREAMING_AND_CLASSIFYING,
                String.format("Classified into %d section types from %d documents",
                    finalSections.size(), documentMapping.size()));
            
            log.info("Classification completed: {} section types from {} documents with mapping",
                finalSections.size(), documentIds.size());
            log.debug("Document mapping: {}", documentMapping);
            
            return new ClassificationResult(finalSections, documentMapping);

        } catch (OutlineSourceException e) {
            // OutlineSourceException is rethrown untouched. Any other exception becomes a FAILED
            // event and an empty result, including one from the converted-source path, which has
            // no catch of its own. Sections already built for earlier documents are discarded in
            // that case.
            throw e;
        } catch (Exception e) {
            log.error("Failed to classify documents: {}", e.getMessage(), e);
            notify.accept(ProposalOutlineEventType.FAILED,
                    com.calvitra.proposaloutline.exception.OutlineFailureClassifier.classify(e).userMessage());
            return new ClassificationResult(new HashMap<>(), new HashMap<>());
        }
    }
    
    /**
     * Processes a single document by reading all of its paragraphs and classifying them
     * in windows of a fixed number of rows.
     *
     * @param documentId Document ID to process
     * @param sectionBuilders Map of section builders to append classified content to
     */
    private void processDocumentStreaming(
            OutlineRunRecorder.Segment segment,
            Integer outlineId,
            Integer documentId,
            Map<String, StringBuilder> sectionBuilders,
            BiConsumer<ProposalOutlineEventType, String> notify) {
        log.debug("Processing paragraphs for document {}", documentId);

        // If document is not raw paragraphs (e.g., PDF, DOCX), convert it first
        if (requiresConversion(documentId)) {
            // Converted documents take a separate path outside the try below, so their read
            // failures reach aggregateAndClassifyDocuments instead of being reported per document.
            classifyConvertedDocument(
                segment, outlineId, documentId, sectionBuilders, notify);
            return;
        }

        try {
            // 1. Calculate total paragraph count to determine the batch total
            int totalParagraphs = paragraphRepository.countParagraphsByDocumentIds(List.of(documentId));

            // The count only sizes totalBatches for progress messages and short-circuits empty
            // documents. The window loop itself is driven by the rows the reader actually returns.
            if (totalParagraphs == 0) {
                log.info("No paragraphs found for document {}", documentId);
                return;
            }

            // 2. Fixed window size
            int chunkSize = 300;
            // For example, 650 paragraphs give ceil(650 / 300) = 3. The reader skips rows without
            // stats and the window drops blank text, so fewer batches than this total may actually
            // be classified.
            int totalBatches = (int) Math.ceil((double) totalParagraphs / chunkSize);

            // Buffer all paragraphs of the document
            List<ParagraphMetadata> paragraphs = new ArrayList<>();

            // The whole document is buffered before any LLM call, so an incomplete read throws
            // from captureDocument before anything is classified or appended.
            // extractParagraphMetadata may return null; BatchWindow.accept counts such a row
            // toward the window but keeps no text.
            captureDocument(documentId, "processDocumentStreaming",
                    p -> paragraphs.add(extractParagraphMetadata(p.rawStats(), p.position())));

            BatchWindow window = new BatchWindow(chunkSize);

            // 3. Replay: Drain the buffered paragraphs into fixed-size chunks.
            // The final partial window is classified too, so no text read is left
            // out of classification.
            for (ParagraphMetadata metadata : paragraphs) {
                // Windows close on rows seen, not on usable paragraphs, so a 300-row window
                // containing blank rows sends fewer than 300 fragments.
                window.accept(metadata);
                if (window.isFull()) {
                    classifyWindow(window, outlineId, segment, totalBatches, documentId,
                        sectionBuilders, notify);
                }
            }
            // Flushes the last partial window. If the loop has just drained a full window, drain
            // returns an empty list and classifyWindow does nothing.
            classifyWindow(window, outlineId, segment, totalBatches, documentId,
                    sectionBuilders, notify);

            log.info("Completed processing for document {}: {} paragraphs in {} batches",
                    documentId, window.usableParagraphs(), window.batchesClassified());
        } catch (Exception e) {
            // Reported as FAILED but not rethrown, so aggregation moves on. Sections already
            // appended from earlier windows of this document stay in the builders.
            log.error("Failed to process document {}: {}", documentId, e.getMessage(), e);
            notify.accept(ProposalOutlineEventType.FAILED,
                    com.calvitra.proposaloutline.exception.OutlineFailureClassifier.classify(e).userMessage());
        }
    }

    private void classifyConvertedDocument(
            OutlineRunRecorder.Segment segment,
            Integer outlineId,
            Integer documentId,
            Map<String, StringBuilder> sectionBuilders,
            BiConsumer<ProposalOutlineEventType, String> notify) {
        // Records come from the worker-path read. Any failure or interrupt during that read
        // propagates from here, since this method has no catch.
        List<OutlineSourceRecord> records = readConvertedSource(documentId).records();
        int chunkSize = 300;
        int totalBatches = (int) Math.ceil((double) records.size() / chunkSize);
        BatchWindow window = new BatchWindow(chunkSize);

        for (OutlineSourceRecord record : records) {
            // Converted records carry no heading or level, so they get null and 0. Their section
            // reference and ordinal fill the section-number and index slots.
            window.accept(new ParagraphMetadata(
                    record.text(), null, 0, record.sectionRef(), record.ordinal(), record.pageNumber()));
            if (window.isFull()) {
                classifyWindow(
                        window, outlineId, segment, totalBatches, documentId, sectionBuilders, notify);
            }
        }
        // Same final flush as the paragraph-row path, so a trailing partial window of records is
        // classified too.
        classifyWindow(
                window, outlineId, segment, totalBatches, documentId, sectionBuilders, notify);
        log.info(
                "Completed processing for converted document {}: {} records in {} batches",
                documentId,
                window.usableParagraphs(),
                window.batchesClassified());
    }

    private void classifyWindow(
            BatchWindow window,
            Integer outlineId,
            OutlineRunRecorder.Segment segment,
            int totalBatches,
            Integer documentId,
            Map<String, StringBuilder> sectionBuilders,
            BiConsumer<ProposalOutlineEventType, String> notify) {
        // drain resets the row counter even when nothing is usable. A window of only blank rows is
        // therefore skipped without using up a batch number.
        List<ParagraphMetadata> batch = window.drain();
        if (batch.isEmpty()) {
            return;
        }
        // drain has already incremented batchesClassified, so the first classified batch is
        // numbered 1.
        classifyBatch(outlineId, segment, batch, window.batchesClassified(), totalBatches,
                documentId, sectionBuilders, notify);
    }

    /** Tracks replay chunk boundaries and counts every usable paragraph read from the document. */
    private static final class BatchWindow {
        /**
         * Window size in rows; both callers use 300.
         */
        private final int rowsPerBatch;
        private final List<ParagraphMetadata> batch = new ArrayList<>();
        /**
         * Counts every accepted row since the last drain, null or blank included. isFull compares
         * this count, not the batch size, against rowsPerBatch.
         */
        private int rowsSeenInBatch;
        /**
         * Running total of non-blank paragraphs for the whole document. drain never resets it, and
         * it is used only in the completion log.
         */
        private int usableParagraphs;
        /**
         * Number of non-empty drains, which doubles as the 1-based batch number passed to
         * classifyBatch.
         */
        private int batchesClassified;

        private BatchWindow(int rowsPerBatch) {
            this.rowsPerBatch = rowsPerBatch;
        }

        private void accept(ParagraphMetadata paragraph) {
            rowsSeenInBatch++;
            // Null metadata from a stats parse failure, null text and whitespace-only text count
            // as seen rows but are not kept.
            if (paragraph != null && paragraph.text() != null && !paragraph.text().isBlank()) {
                batch.add(paragraph);
                usableParagraphs++;
            }
        }

        private boolean isFull() {
            return rowsSeenInBatch >= rowsPerBatch;
        }

        private List<ParagraphMetadata> drain() {
            rowsSeenInBatch = 0;
            if (batch.isEmpty()) {
                return List.of();
            }
            // The copy is immutable and separate from the internal list, so clearing the list
            // below does not touch the batch handed to the LLM call.
            List<ParagraphMetadata> drained = List.copyOf(batch);
            batch.clear();
            batchesClassified++;
            return drained;
        }

        private int usableParagraphs() {
            return usableParagraphs;
        }

        private int batchesClassified() {
            return batchesClassified;
        }
    }
    
    /**
     * Classifies a batch of paragraphs using a section-grouped single LLM call.
     * The LLM reorganizes content under section markers (===SECTION_X===),
     * producing clean section buckets without needing to reconstruct content from IDs.
     */
    private void classifyBatch(Integer outlineId,
                               OutlineRunRecorder.Segment segment,
                               List<ParagraphMetadata> batch,
                               int batchNumber,
                               int totalBatches,
                               Integer documentId,
                               Map<String, StringBuilder> sectionBuilders,
                               BiConsumer<ProposalOutlineEventType, String> notify) {
        log.debug("Processing batch {} of {} ({} fragments) for document {}",
                batchNumber, totalBatches, batch.size(), documentId);

        // One progress event per non-empty window, sent before the LLM call.
        notify.accept(ProposalOutlineEventType.STREAMING_AND_CLASSIFYING,
                String.format("Classifying document content with AI: batch %d of %d",
                        batchNumber, totalBatches));

        // The LLM call charges its tokens to the CLASSIFY phase of the given segment through
        // runRecorder's token sink. A failure anywhere in this block lands in the catch, which
        // keeps the whole batch text under Other so no fragment is dropped.
        try {
            // Build the document text block — all paragraphs concatenated with newlines
            String documentText = buildDocumentTextBlock(batch);

            // Single LLM call: classify AND organize by section
            String response = llmService.classifyDocumentText(documentText, COMPACT_CLASSIFICATION_PROMPT, segment.attribution(), runRecorder.tokenSink(segment, OutlineRunRecorder.TokenPhase.CLASSIFY));

            // Parse the section-grouped response
            Map<String, String> classified = parseSectionGroupedResponse(response);

            // A blank or marker-less reply parses to an empty map. The raw batch text is then kept
            // under the literal Other, which is the same value as DEFAULT_SECTION_LABEL.
            if (classified.isEmpty()) {
                log.warn("Classification returned no sections for batch {}, preserving all as Other", batchNumber);
                classified = new HashMap<>();
                classified.put("Other", documentText);
            }

            // Append classified content to section builders
            appendClassificationResults(classified, sectionBuilders);

        } catch (Exception e) {
            log.error("Classification batch {} failed for document {}: {}, defaulting to Other",
                    batchNumber, documentId, e.getMessage(), e);

            notify.accept(ProposalOutlineEventType.STREAMING_AND_CLASSIFYING,
                    String.format("Batch %d classification failed, preserving content as Other", batchNumber));

            // On failure, include the full text so content isn't lost
            Map<String, String> fallback = new HashMap<>();
            // Rebuilt from the batch because documentText is scoped to the try block; the same
            // join gives the same text.
            String fullText = buildDocumentTextBlock(batch);
            fallback.put(DEFAULT_SECTION_LABEL, fullText);
            appendClassificationResults(fallback, sectionBuilders);
        }
    }

    /**
     * Builds the document text block for the LLM from a batch of paragraphs.
     * Simply concatenates paragraph text values with newline separators.
     * The LLM prompt instructs it to read these as fragments and organize by section.
     *
     * @param batch List of paragraph metadata
     * @return Concatenated document text string
     */
    String buildDocumentTextBlock(List<ParagraphMetadata> batch) {
        // For example, fragments "Section L", "  " and "Page limit 20" give "Section L\nPage limit
        // 20\n". Blank fragments are filtered here as well, so callers may pass unfiltered lists.
        StringBuilder sb = new StringBuilder();
        for (ParagraphMetadata p : batch) {
            if (p.text() != null && !p.text().isBlank()) {
                sb.append(p.text()).append("\n");
            }
        }
        return sb.toString();
    }
    
    /**
     * Extracts paragraph metadata from row stats JSON.
     * 
     * @param statsJson Raw paragraph stats JSON
     * @param index Paragraph position
     * @return ParagraphMetadata object or null if parsing fails
     */
    ParagraphMetadata extractParagraphMetadata(String statsJson, int index) {
        // Any exception from parsing is caught and returned as null, which every caller treats as
        // a paragraph with no usable text.
        try {
            JsonNode stats = objectMapper.readTree(statsJson);
            // Both a null result and a missing node are checked, and either maps to null rather
            // than to metadata with empty text.
            if (stats == null || stats.isMissingNode()) {
                return null;
            }
            
            // Extract paragraph text - try multiple possible fields
            String text = extractParagraphText(stats);

            // Extract heading and section info
            String heading = getTextFieldOrNull(stats, "heading");
            // A non-numeric level falls back to asInt's default of 0, and an absent level is also
            // 0.
            int level = stats.has("level") ? stats.get("level").asInt(0) : 0;
            String sectionNumber = getTextFieldOrNull(stats, "sectionNumber");

            return new ParagraphMetadata(text, heading, level, sectionNumber, index, pageNumberOrNull(stats));
            
        } catch (Exception e) {
            log.warn("Failed to extract paragraph metadata from stats: {}", e.getMessage());
            return null;
        }
    }
    
    private Integer pageNumberOrNull(JsonNode stats) {
        // pageNumber 3 gives 3, and a float such as 3.7 gives 3. Zero, negative values, strings
        // (even all digits) and a missing field give null, so only values from 1 up count as
        // pages.
        JsonNode page = stats.get("pageNumber");
        if (page == null || !page.canConvertToInt()) {
            return null;
        }
        int value = page.asInt();
        return value >= 1 ? value : null;
    }

    /**
     * Parses a section-grouped classification response.
     *
     * The LLM returns content organized under section markers:
     * ===SECTION_L===
     * (paragraph text fragments...)
     * ===SECTION_M===
     * (paragraph text fragments...)
     *
     * @param response Raw LLM response string
     * @return Map of section label to concatenated content
     */
    Map<String, String> parseSectionGroupedResponse(String response) {
        Map<String, String> result = new HashMap<>();
        if (response == null || response.isBlank()) {
            log.warn("Empty section-grouped classification response");
            return result;
        }

        // currentSection stays null until the first marker, so any preamble the model writes
        // before it is dropped.
        String currentSection = null;
        StringBuilder currentContent = new StringBuilder();

        // Splitting on \n leaves a trailing \r on CRLF lines. The trimmed copy decides marker
        // detection and emptiness, while the untrimmed line is what gets stored; blank lines
        // inside a section are dropped.
        String[] lines = response.split("\n");
        for (String line : lines) {
            String trimmed = line.trim();
            String detectedSection = detectSectionMarker(trimmed);

            if (detectedSection != null) {
                // Save previous section if it has content
                if (currentSection != null && !currentContent.isEmpty()) {
                    // A section can appear more than once in one reply, and merge joins the parts
                    // with a blank line. For example, markers L, M, L with bodies A, B, C give L =
                    // "A\n\nC" and M = "B". A marker with no content below it stores nothing.
                    result.merge(currentSection, currentContent.toString().trim(),
                            (existing, newContent) -> existing + "\n\n" + newContent);
                }
                currentSection = detectedSection;
                currentContent = new StringBuilder();
            } else if (currentSection != null && !trimmed.isEmpty()) {
                // Accumulate content under current section
                currentContent.append(line).append("\n");
            }
            // Lines before any marker are ignored (preamble)
        }

        // Save final section
        if (currentSection != null && !currentContent.isEmpty()) {
            // Without this step the text after the last marker would never be stored.
            result.merge(currentSection, currentContent.toString().trim(),
                    (existing, newContent) -> existing + "\n\n" + newContent);
        }

        log.info("Parsed {} sections from LLM response: {}", result.size(), result.keySet());
        return result;
    }

    /**
     * Detects a section marker in a line and returns the mapped section label.
     *
     * @param line Trimmed line text
     * @return Section label (e.g., "Section C") or null if not a marker
     */
    String detectSectionMarker(String line) {
        // Matching is by substring, so decorated forms such as "## ===SECTION_C===" still count. A
        // marker for an unlisted letter, such as SECTION_A, returns null, and the parser then
        // treats that line as content of the previous section.
        if (line == null || !line.contains("===SECTION_")) {
            return null;
        }
        for (Map.Entry<String, String> entry : MARKER_TO_SECTION.entrySet()) {
            if (line.contains(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }
    
    /**
     * Truncates content to an estimated token limit.
     * Uses middle-out strategy: keeps the first and last halves of the available space
     * with a truncation marker between them.
     *
     * @param content Content to truncate
     * @param maxTokens Maximum tokens allowed
     * @return Truncated content string
     */
    public String truncateToTokenLimit(String content, int maxTokens) {
        // Null and empty content are returned as they are.
        if (content == null || content.isEmpty()) {
            return content;
        }

        // Check if content needs truncation: rough estimate: 1 token ≈ 4 chars
        int estimatedTokens = content.length() / 4;
        // The estimate is length / 4 rounded down. So 96,003 chars with maxTokens 24,000 still
        // estimates 24,000 and is returned unchanged.
        if (estimatedTokens <= maxTokens) {
            // Content is within limit, return as-is
            return content;
        }

        log.debug("Truncating content: estimated {} tokens exceeds limit of {} tokens",
            estimatedTokens, maxTokens);

        // Calculate target character count based on token limit
        int maxChars = maxTokens * 4;
        String marker = "\n\n... [content truncated for length] ...\n\n";
        int markerLength = marker.length();

        // Edge case: if maxChars is smaller than marker, just return what fits
        if (maxChars <= markerLength) {
            // A limit too small to hold the marker gives a plain cut from the start, with no
            // marker.
            return content.substring(0, Math.min(content.length(), maxChars));
        }

        // Available space after accounting for the marker
        int availableChars = maxChars - markerLength;

        // Middle-out split: first half and last half of available space
        int headChars = availableChars / 2;
        // Example: 100,000 chars with maxTokens 24,000 give maxChars 96,000. The 42-char marker
        // leaves 95,958, split into 47,979 head and 47,979 tail chars, so the result is exactly
        // 96,000 chars.
        int tailChars = availableChars - headChars;

        // Ensure we don't exceed content length
        if (content.length() <= headChars + tailChars + markerLength) {
            // Content is just slightly over limit; truncate by cutting off excess
            return content.substring(0, Math.min(maxChars, content.length()));
        }

        // Build truncated version
        String head = content.substring(0, headChars);
        // The tail is taken from the very end, so the last sections of the content survive along
        // with the first.
        String tail = content.substring(content.length() - tailChars);
        String truncated = head + marker + tail;

        log.debug("Truncated from {} to {} characters", content.length(), truncated.length());
        return truncated;
    }

    /**
     * Appends content to a StringBuilder, but stops growing once the cap is reached.
     * This prevents runaway memory usage from individual section builders.
     */
    private void appendWithTokenCap(StringBuilder builder, String content, int maxChars) {
        // Once the builder is full, further content is dropped without notice, including the
        // separator that appendClassificationResults adds after each section.
        if (builder.length() >= maxChars) {
            // Already at or past the cap - don't append more
            return;
        }
        int remaining = maxChars - builder.length();
        if (content.length() <= remaining) {
            builder.append(content);
        } else {
            // Example: with a 96,000 cap and 95,990 chars already held, a 50-char fragment adds
            // only its first 10 chars and the builder sits exactly at the cap. The cut can fall
            // mid-word.
            builder.append(content, 0, remaining);
            log.debug("StringBuilder capped at {} chars (~{} tokens) for section",
                builder.length(), builder.length() / 4);
        }
    }
    
    /**
     * Returns the default per-paragraph classification prompt template.
     */
    public static String getDefaultClassificationPrompt() {
        // classifyBatch sends COMPACT_CLASSIFICATION_PROMPT. Within this class, this JSON-index
        // template is only handed out here.
        return CLASSIFICATION_PROMPT_TEMPLATE;
    }
    
    /**
     * Extracts paragraph text from various possible JSON structures.
     * 
     * @param stats Parsed JSON from row stats
     * @return Extracted text content
     */
    private String extractParagraphText(JsonNode stats) {
        if (stats == null || stats.isMissingNode()) {
            return "";
        }
        
        // Try 'text' field first
        JsonNode textNode = stats.get("text");
        // The first present, non-null field among text, content and paragraph wins, even if its
        // value is empty. For a non-string value asText gives its text form, so a number becomes
        // its digits and an object becomes empty.
        if (textNode != null && !textNode.isNull()) {
            return textNode.asText();
        }
        
        // Try 'content' field
        textNode = stats.get("content");
        if (textNode != null && !textNode.isNull()) {
            return textNode.asText();
        }
        
        // Try 'paragraph' field
        textNode = stats.get("paragraph");
        if (textNode != null && !textNode.isNull()) {
            return textNode.asText();
        }
        
        // If no text found, log at TRACE level
        log.trace("No text field found in paragraph stats");
        // Returns an empty string rather than null, so extractParagraphMetadata still returns
        // metadata and BatchWindow later drops it as blank.
        return "";
    }

    /**
     * Safely extracts a text field from JSON node, returning null when the field is missing,
     * null, not textual, or blank.
     */
    private String getTextFieldOrNull(JsonNode node, String fieldName) {
        JsonNode field = node.get(fieldName);
        // Return null if field is missing, null, or not a text node
        if (field == null || field.isNull() || !field.isTextual()) {
            return null;
        }
        String value = field.asText();
        return value.isBlank() ? null : value; // Also treat blank strings as null
    }
    
    /**
     * Assembles final sections (Phase 2).
     * Converts StringBuilder instances to String values for each section type.
     * 
     * @param sectionBuilders Map of section builders containing classified content
     * @return Map of section labels to their final string content (one label per section)
     */
    private Map<String, String> assembleFinalSections(Map<String, StringBuilder> sectionBuilders) {
        Map<String, String> finalSections = new HashMap<>();
        
        for (Map.Entry<String, StringBuilder> entry : sectionBuilders.entrySet()) {
            String sectionType = entry.getKey();
            // Trimming removes the trailing blank-line separators, and sections that end up empty
            // are left out of the result.
            String content = entry.getValue().toString().trim();
            
            if (!content.isEmpty()) {
                // Uses the same 24,000-token figure as the 96,000-char builder cap in
                // appendClassificationResults, with the estimate again length / 4.
                String truncatedContent = truncateToTokenLimit(content, 24000);
                finalSections.put(sectionType, truncatedContent);
                log.debug("Section {}: {} characters, truncated to {} characters",
                    sectionType, content.length(), truncatedContent.length());
            }
        }
        
        return finalSections;
    }
    
    /**
     * Identifies which sections a document contributed content to.
     * Compares the sections before and after processing the document.
     * 
     * @param sectionsBeforeProcessing Sections that existed before processing this document
     * @param sectionBuilders Current section builders after processing
     * @return Set of section labels this document contributed to
     */
    private Set<String> identifyContributedSections(
            Set<String> sectionsBeforeProcessing,
            Map<String, StringBuilder> sectionBuilders) {
        // Only keys are compared, not content lengths, because the builders are shared across
        // documents.
        Set<String> sectionsAfterProcessing = new HashSet<>(sectionBuilders.keySet());
        
        // Find sections that are new (only in after set)
        sectionsAfterProcessing.removeAll(sectionsBeforeProcessing);
        
        Set<String> contributedSections = new HashSet<>(sectionsAfterProcessing);
        
        // Content is not tracked per document, so sections that existed before are
        // conservatively counted as possibly contributed to.
        for (String existingSection : sectionsBeforeProcessing) {
            // Keys are never removed from sectionBuilders during a run, so this holds for every
            // section that existed before the document.
            if (sectionBuilders.containsKey(existingSection)) {
                contributedSections.add(existingSection);
            }
        }
        
        return contributedSections;
    }

    /**
     * Builds the classification sample from the documents' paragraph stats and converted sources.
     */
    public String buildClassificationSample(List<Integer> documentIds, int budgetMultiplier) {
        // Worker-path entry, where converted documents are read through readConvertedSource.
        return buildClassificationSample(documentIds, budgetMultiplier, this::readConvertedSource);
    }

    public String buildClassificationSample(
            List<Integer> documentIds,
            int budgetMultiplier,
            List<ConvertedOutlineSource> checkedSources) {
        // Sources already checked by the request-path admission gate are reused by document id,
        // and any other converted document is read on the request path. If checkedSources repeats
        // a documentId, the last one wins.
        Map<Integer, ConvertedOutlineSource> checkedById = new HashMap<>();
        checkedSources.forEach(source -> checkedById.put(source.documentId(), source));
        return buildClassificationSample(
                documentIds,
                budgetMultiplier,
                documentId -> checkedById.containsKey(documentId)
                        ? checkedById.get(documentId)
                        : readConvertedSourceOnRequestPath(documentId));
    }

    private String buildClassificationSample(
            List<Integer> documentIds,
            int budgetMultiplier,
            Function<Integer, ConvertedOutlineSource> convertedSource) {
        // A zero or negative multiplier, like an empty id list, gives an empty sample without
        // reading anything.
        if (documentIds == null || documentIds.isEmpty() || budgetMultiplier <= 0) {
            return "";
        }
        String fullText = readFullCorpusText(documentIds, convertedSource);
        if (fullText.isEmpty()) {
            return "";
        }
        // Example: a 1,000,000-char corpus with multiplier 2 gets a 40,000 budget and is sampled.
        // A 30,000-char corpus with multiplier 1 gets the 12,000 floor and is sampled too.
        int budget = computeSampleBudget(fullText.length(), budgetMultiplier);
        // A corpus that fits the budget is returned whole, with no elision markers.
        if (fullText.length() <= budget) {
            return fullText;
        }
        return buildStratifiedSample(fullText, budget);
    }

    /**
     * Reads the stats of every paragraph of every document (or the record texts of converted
     * documents) and concatenates them. A document that cannot be read is left out.
     */
    private String readFullCorpusText(
            List<Integer> documentIds, Function<Integer, ConvertedOutlineSource> convertedSource) {
        StringBuilder full = new StringBuilder();
        for (Integer documentId : documentIds) {
            // Converted sources are read outside the try, so a failed conversion read propagates
            // instead of being left out like a failed paragraph read.
            if (requiresConversion(documentId)) {
                usableRecordTexts(convertedSource.apply(documentId)).forEach(text -> full.append(text).append('\n'));
                continue;
            }
            try {
                StringBuilder document = new StringBuilder();
                // The whole document is buffered before it joins the corpus, so a failed
                // read leaves none of it behind.
                captureDocument(
                        documentId,
                        "readFullCorpusText",
                        p -> {
                            // For paragraph rows the raw stats JSON itself goes into the sample,
                            // not the extracted text, so field names and punctuation count toward
                            // the budget.
                            String stats = p.rawStats();
                            if (stats != null && !stats.isBlank()) {
                                document.append(stats).append('\n');
                            }
                        });
                // Appended only after captureDocument returned normally, so a partial read adds
                // nothing.
                full.append(document);
            } catch (Exception e) {
                log.warn("buildClassificationSample could not read documentId={}; the sample leaves that document out: {}",
                        documentId, e.getMessage());
            }
        }
        return full.toString();
    }

    /**
     * Resolves the sample size in characters. The corpus-derived scale is clamped so it cannot
     * collapse to a degenerate scrap on tiny documents or balloon past what a request can afford
     * on huge ones; the per-attempt multiplier then widens it, bounded inside the {@code long}
     * so a pathological multiplier cannot overflow the cast.
     */
    private int computeSampleBudget(int totalChars, int budgetMultiplier) {
        // Example: 100,000 chars give 2,000, raised to the 12,000 floor, and 5,000,000 chars give
        // 100,000, lowered to 48,000. A multiplier of 10 on 48,000 gives 480,000, capped at
        // 96,000.
        int scaled = totalChars / 50;
        int clamped = Math.max(12_000, Math.min(scaled, 48_000));
        long widened = (long) clamped * (long) budgetMultiplier;
        // The product is computed as a long, so even Integer.MAX_VALUE as the multiplier cannot
        // wrap before the 96,000 cap applies.
        return (int) Math.min(widened, 96_000L);
    }

    /**
     * Builds a stratified sample: the beginning, evenly-spaced slices through the middle, and the
     * end, joined with an elision marker.
     */
    private String buildStratifiedSample(String fullText, int budget) {
        // Example: a 40,000 budget gives a 20,000 head, an 8,000 tail, a 12,000 middle and 2,400
        // chars per middle slice.
        int headBudget = (int) (budget * HEAD_RATIO);
        int tailBudget = (int) (budget * TAIL_RATIO);
        int middleBudget = budget - headBudget - tailBudget;
        int perMiddleSliceBudget = middleBudget / MIDDLE_SLICE_COUNT;

        List<String> slices = new ArrayList<>();

        // Head: the start of the document.
        int headEnd = BatchBoundaryUtil.cutPoint(fullText, 0, headBudget);
        // headEnd comes from BatchBoundaryUtil.cutPoint, so the head can stop short of headBudget.
        // The middle region starts exactly where the head ended.
        slices.add(fullText.substring(0, headEnd));

        int middleRegionStart = headEnd;
        // The tail region is reserved from the end. Math.max keeps the middle region from going
        // negative when the head already reaches past the tail start, and in that case every
        // middle slice comes back empty.
        int middleRegionEnd = Math.max(middleRegionStart, fullText.length() - tailBudget);

        // Middle: evenly spaced slices between the head and tail regions.
        for (int i = 0; i < MIDDLE_SLICE_COUNT; i++) {
            String middleSlice = extractMiddleSlice(
                    fullText, middleRegionStart, middleRegionEnd, i, perMiddleSliceBudget);
            if (!middleSlice.isEmpty()) {
                slices.add(middleSlice);
            }
        }

        // Tail: the end of the document (where sections that come last live).
        String tailSlice = extractTailSlice(fullText, middleRegionEnd, tailBudget);
        if (!tailSlice.isEmpty()) {
            slices.add(tailSlice);
        }

        // Empty middle and tail slices were skipped above, so two markers never sit next to each
        // other.
        return String.join(ELISION_MARKER, slices);
    }

    /**
     * Extracts one stratified middle slice starting at an even fraction of the middle region, then
     * snapping FORWARD to the next newline so the slice begins on a paragraph boundary rather than
     * mid-paragraph. Returns empty when there is no middle region or the slice would be empty.
     */
    private String extractMiddleSlice(
            String fullText, int regionStart, int regionEnd, int sliceIndex, int sliceBudget) {
        // An empty region means the head ended at or past the start of the tail region.
        if (sliceBudget <= 0 || regionEnd <= regionStart) {
            return "";
        }
        int regionLength = regionEnd - regionStart;
        // Example: a region from 20,000 to 192,000 (172,000 chars) puts slice 2 at 20,000 +
        // 172,000 * 2 / 5 = 88,800 before snapping. Multiplying before dividing keeps the five
        // starts evenly spread.
        int targetStart = regionStart + (regionLength * sliceIndex / MIDDLE_SLICE_COUNT);
        int sliceStart = snapForwardToParagraphBoundary(fullText, targetStart, regionEnd);
        // Applies when the snapped start lands on regionEnd, for instance when the only newline
        // after the target is the region's last character.
        if (sliceStart >= regionEnd) {
            return "";
        }
        // The slice never runs past the middle region.
        int sliceEnd = Math.min(BatchBoundaryUtil.cutPoint(fullText, sliceStart, sliceBudget), regionEnd);
        if (sliceEnd <= sliceStart) {
            return "";
        }
        return fullText.substring(sliceStart, sliceEnd);
    }

    /**
     * Extracts the tail slice from an evenly spaced start (the end of the middle region), snapping
     * FORWARD to the next newline so the slice begins on a paragraph boundary. Returns empty when
     * there is no tail budget or the slice would be empty.
     */
    private String extractTailSlice(String fullText, int minStart, int tailBudget) {
        if (tailBudget <= 0 || minStart >= fullText.length()) {
            return "";
        }
        // minStart is normally already length - tailBudget, so rawStart is that offset. It is
        // larger only when the head ended past it, which keeps the tail from repeating sampled
        // text.
        int rawStart = Math.max(minStart, fullText.length() - tailBudget);
        // Snapping can move the start forward, so the tail can be shorter than tailBudget but
        // never longer.
        int sliceStart = snapForwardToParagraphBoundary(fullText, rawStart, fullText.length());
        if (sliceStart >= fullText.length()) {
            return "";
        }
        return fullText.substring(sliceStart);
    }

    /**
     * Snaps forward from {@code from} to one past the next newline, keeping the result within
     * {@code [from, limit]}. If no newline lies between {@code from} and {@code limit}, the
     * original offset is returned unchanged so the slice still hard-cuts at the budget.
     */
    private int snapForwardToParagraphBoundary(String text, int from, int limit) {
        int searchLimit = Math.min(limit, text.length());
        if (from >= searchLimit) {
            return from;
        }
        // indexOf searches to the end of the text, and the check below rejects a newline beyond
        // the limit. Example: for "ab\ncd" from 0 with limit 5 the result is 3, the start of "cd";
        // from 3 there is no newline, so 3 comes back unchanged.
        int breakIndex = text.indexOf('\n', from);
        if (breakIndex >= 0 && breakIndex + 1 <= searchLimit) {
            return breakIndex + 1;
        }
        return from;
    }

    /**
     * Gets a human-readable display name for a document from the repository.
     * Returns the document name if available, or "Document {ID}" as fallback.
     *
     * @param documentId Document ID to look up
     * @return Display name for the document
     */
    public String getDocumentDisplayName(Integer documentId) {
        try {
            // A missing document, a blank name and a repository exception all fall back to the
            // same "Document <id>" text.
            return nextgenDocumentRepository.findById(documentId)
                .map(NextgenDocument::getName)
                .filter(StringUtils::isNotBlank)
                .orElse("Document " + documentId);
        } catch (Exception e) {
            log.warn("getDocumentDisplayName failed for documentId={}: {}", documentId, e.getMessage());
            return "Document " + documentId;
        }
    }

    /**
     * Phased section extraction: reads documents into size-limited text batches for section extraction.
     *
     * Collects text per document, then flushes to batches when the size threshold is hit.
     * Uses paragraph boundaries; paragraphs longer than a batch are split across batches.
     * A document that cannot be read is left out.
     *
     * @param documentIds Document IDs to process
     * @param maxCharsPerBatch Maximum number of characters per batch
     * @return List of text batches for section extraction LLM calls
     */
    public List<String> readDocumentTextBatches(List<Integer> documentIds, int maxCharsPerBatch) {
        List<String> batches = new ArrayList<>();

        // Invalid input returns the empty, mutable list created above.
        if (documentIds == null || documentIds.isEmpty() || maxCharsPerBatch <= 0) {
            return batches;
        }

        // current is shared across documents, so one batch can hold the end of one document and
        // the start of the next.
        StringBuilder current = new StringBuilder();

        for (Integer documentId : documentIds) {
            // Each document's text is collected first and appended only after its read succeeds,
            // so a failed paragraph read contributes nothing. A failed converted-source read is
            // not caught here and ends the whole call.
            List<String> documentText = new ArrayList<>();
            if (requiresConversion(documentId)) {
                documentText.addAll(usableRecordTexts(readConvertedSource(documentId)));
            } else {
                try {
                    captureDocument(
                            documentId,
                            "readDocumentTextBatches",
                            p -> {
                                // Use the same text classification consumes.
                                String usable = usableTextOf(p);
                                if (usable != null) {
                                    documentText.add(usable);
                                }
                            });
                } catch (Exception e) {
                    log.warn(
                            "readDocumentTextBatches could not read documentId={}; its text is left out of the batches: {}",
                            documentId,
                            e.getMessage(),
                            e);
                    continue;
                }
            }
            for (String text : documentText) {
                appendCleanText(text, current, batches, maxCharsPerBatch);
            }
        }

        // Flush any remaining text
        if (!current.isEmpty()) {
            batches.add(current.toString());
        }

        return batches;
    }

    private String usableTextOf(Paragraph paragraph) {
        // Uses the same extraction and blank filter as BatchWindow.accept, so these batches
        // contain exactly the fragments classification would see.
        ParagraphMetadata metadata = extractParagraphMetadata(paragraph.rawStats(), paragraph.position());
        if (metadata != null && metadata.text() != null && !metadata.text().isBlank()) {
            return metadata.text();
        }
        return null;
    }

    private void appendCleanText(
            String text, StringBuilder current, List<String> batches, int maxCharsPerBatch) {
        // The +1 accounts for the newline added after each text. Example: with maxCharsPerBatch
        // 1,000 and 900 chars held, a 150-char text gives 1,051 > 1,000, so the 900 chars become a
        // batch and the text starts a new one.
        if (!current.isEmpty() && current.length() + text.length() + 1 > maxCharsPerBatch) {
            batches.add(current.toString());
            current.setLength(0);
        }

        // Only a text longer than a whole batch is split. A text of exactly maxCharsPerBatch is
        // appended whole, so with its newline that batch holds maxCharsPerBatch + 1 chars.
        if (text.length() > maxCharsPerBatch) {
            appendOversizedParagraph(text, current, batches, maxCharsPerBatch);
        } else {
            current.append(text).append('\n');
        }
    }

    /**
     * current is always empty on entry, because appendCleanText flushes it for any text longer
     * than a batch.
     */
    private void appendOversizedParagraph(
            String text, StringBuilder current, List<String> batches, int maxCharsPerBatch) {
        int start = 0;
        while (start < text.length()) {
            // Each end offset comes from BatchBoundaryUtil.cutPoint, starting at start with the
            // batch size. Every chunk except the last becomes its own batch, and the last one
            // stays in current so following text can join it.
            int end = BatchBoundaryUtil.cutPoint(text, start, maxCharsPerBatch);
            String chunk = text.substring(start, end);
            if (end >= text.length()) {
                current.append(chunk).append('\n');
            } else {
                batches.add(chunk);
            }
            start = end;
        }
    }

    /**
     * Captures one document's raw paragraph stats, requiring a complete read. An incomplete read
     * throws, so the caller treats the document as unread.
     */
    private void captureDocument(
            Integer documentId, String purpose, java.util.function.Consumer<Paragraph> onParagraph) {
        ParagraphReadResult read = paragraphReader
                .from(ParagraphSource.NEXTGEN_DOCUMENT)
                .forParent(documentId)
                .skippingRowsWithoutStats()
                .withRawStats()
                .holdingConnection()
                .forEachParagraph(onParagraph);
        // A partial read throws IllegalStateException naming the purpose, the paragraphs read and
        // the document id. All three callers catch it and treat the document as failed or unread.
        if (!read.complete()) {
            throw new IllegalStateException(
                    String.format(
                            "%s stopped after %d paragraph(s) of documentId=%d: the read did not reach the end of the document",
                            purpose,
                            read.paragraphsRead(),
                            documentId));
        }
    }

    /**
     * Reads a document's paragraphs as character-bounded batches for outline generation, each
     * paragraph tagged with its section number (e.g. "L.4", "C.2") and source page.
     *
     * <p>The read may degrade; an incomplete read is logged and returned with the read result so
     * downstream stages can decline to treat it as complete.
     */
    @SuppressWarnings("deprecation")
    public DocumentParagraphBatches readDocumentParagraphBatches(Integer documentId, int maxCharsPerBatch) {
        // A null id or non-positive size gives no batches, with a read result marked complete for
        // zero paragraphs.
        if (documentId == null || maxCharsPerBatch <= 0) {
            return new DocumentParagraphBatches(List.of(), ParagraphReadResult.complete(0));
        }
        if (requiresConversion(documentId)) {
            // Converted sources are batched in memory by paragraphBatchesOf, whose read result is
            // always marked complete for every record.
            return paragraphBatchesOf(readConvertedSource(documentId), maxCharsPerBatch);
        }
        List<ParagraphBatch> batches = new ArrayList<>();
        // Unlike captureDocument, this read is configured to degrade quietly and to batch by
        // characters. Each emitted batch is converted to an outline ParagraphBatch as it arrives,
        // so an incomplete read still returns the batches collected.
        ParagraphReadResult read = paragraphReader
                .from(ParagraphSource.NEXTGEN_DOCUMENT)
                .forParent(documentId)
                .skippingRowsWithoutStats()
                .withRawStats()
                .holdingConnection()
                .degradingQuietly()
                .inBatchesOfChars(maxCharsPerBatch)
                .forEachBatch(batch -> batches.add(toOutlineBatch(batch)));
        // Only logged here. The batches and the read result are returned together, and the caller
        // decides from read.complete() what to use.
        if (!read.complete()) {
            log.warn("readDocumentParagraphBatches read {} of {} paragraph(s) for documentId={}; none of this document will be extracted",
                    read.paragraphsRead(), describeExpected(read), documentId);
        }
        return new DocumentParagraphBatches(batches, read);
    }

    /** Artifact conversion is reserved for formats that are not already canonical paragraph rows. */
    public boolean requiresConversion(Integer documentId) {
        // A missing document row gives false, so the document is handled as paragraph rows. Each
        // call queries the repository again.
        return nextgenDocumentRepository
                .findById(documentId)
                .map(document -> OutlineSourceFormat.of(
                        document.getSource(), document.getFileType(), document.getName()))
                .filter(format -> format != OutlineSourceFormat.PARAGRAPHS)
                .isPresent();
    }

    /** Worker-path read of a converted outline source. */
    public ConvertedOutlineSource readConvertedSource(Integer documentId) {
        try {
            // The interrupt flag is restored before the exception is rethrown as
            // IllegalStateException, so code further up can still observe the interruption.
            return convertedSourceReader.readOnWorkerPath(documentId).requireReadable();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while converting outline source documentId=" + documentId, e);
        }
    }

    /** Request-path read of a converted outline source. */
    private ConvertedOutlineSource readConvertedSourceOnRequestPath(Integer documentId) {
        // Unlike the worker path, this read has no interrupt handling, since readOnRequestPath
        // declares no InterruptedException.
        return convertedSourceReader.readOnRequestPath(documentId).requireReadable();
    }

    /** Admission gate for the plain continuation path. */
    public void requireSourcesReadable(List<Integer> documentIds) {
        sourceAdmission.requireReadableForContinuation(documentIds);
    }

    /** Admission gate for the request path; returns the checked converted sources. */
    public List<ConvertedOutlineSource> requireSourcesReadableOnRequestPath(List<Integer> documentIds) {
        // buildClassificationSample(documentIds, multiplier, checkedSources) reuses the returned
        // list so those sources are not read a second time.
        return sourceAdmission.requireReadableOnRequestPath(documentIds);
    }

    /**
     * Admission gate for resuming an outline with the resent document list.
     */
    public void requireResumedSourcesReadable(Integer outlineId, Integer workspaceId, List<Integer> resentDocumentIds) {
        sourceAdmission.requireReadableForResume(outlineId, workspaceId, resentDocumentIds);
    }

    /**
     * Batches normalized source records with the same character, section, and page contract used by
     * paragraph extraction. Section and page come from the converted records themselves.
     */
    public DocumentParagraphBatches paragraphBatchesOf(
            ConvertedOutlineSource source, int maxCharsPerBatch) {
        // Records are indexed by ordinal so each batched paragraph can be joined back to its
        // record's section reference and page. With duplicate ordinals the later record wins.
        Map<Integer, OutlineSourceRecord> recordsByOrdinal = new HashMap<>();
        source.records().forEach(record -> recordsByOrdinal.put(record.ordinal(), record));
        List<ParagraphBatch> batches = new ArrayList<>();
        com.calvitra.paragraphs.ParagraphBatcher batcher =
                new com.calvitra.paragraphs.ParagraphBatcher(
                        maxCharsPerBatch,
                        Integer.MAX_VALUE,
                        batch -> batches.add(new ParagraphBatch(batch.paragraphs().stream()
                                .map(paragraph -> {
                                    OutlineSourceRecord record = recordsByOrdinal.get(paragraph.index());
                                    return new ParagraphBatch.BatchParagraph(
                                            paragraph.index(),
                                            paragraph.text(),
                                            record.sectionRef(),
                                            record.pageNumber());
                                })
                                .toList())));
        for (OutlineSourceRecord record : source.records()) {
            // Every numeric slot of the Paragraph carries the record ordinal, and the batch
            // callback looks records up in recordsByOrdinal by paragraph.index().
            batcher.accept(new Paragraph(
                    record.ordinal(),
                    record.ordinal(),
                    record.ordinal(),
                    record.text(),
                    null,
                    null,
                    null,
                    null));
        }
        // Called once after all records so the batcher can emit whatever it still holds.
        batcher.flush();
        // Reported complete for the full record count because all records are already in memory.
        return new DocumentParagraphBatches(batches, ParagraphReadResult.complete(source.records().size()));
    }

    private static List<String> usableRecordTexts(ConvertedOutlineSource source) {
        // Null and blank record texts are dropped, matching the blank filter used for paragraph
        // rows.
        return source.records().stream()
                .map(OutlineSourceRecord::text)
                .filter(StringUtils::isNotBlank)
                .toList();
    }

    private ParagraphBatch toOutlineBatch(com.calvitra.paragraphs.ParagraphBatch batch) {
        List<ParagraphBatch.BatchParagraph> paragraphs = batch.paragraphs().stream()
                .map(this::toBatchParagraph)
                .toList();
        return new ParagraphBatch(paragraphs);
    }

    private ParagraphBatch.BatchParagraph toBatchParagraph(Paragraph p) {
        ParagraphMetadata meta = extractParagraphMetadata(p.rawStats(), p.position());
        // When stats cannot be parsed, the paragraph keeps its position and the reader's text,
        // with no section number or page.
        if (meta == null) {
            return new ParagraphBatch.BatchParagraph(p.position(), p.text(), null, null);
        }
        // The text comes from the reader's Paragraph, not from the stats, while section number and
        // page come from the parsed stats.
        return new ParagraphBatch.BatchParagraph(p.position(), p.text(), meta.sectionNumber(), meta.pageNumber());
    }

    static String describeExpected(ParagraphReadResult read) {
        // Fills the "read X of Y" warning with the expected count when the reader knows it, or
        // else with a phrase that still reads as a sentence.
        return read.paragraphsExpected().isPresent()
                ? String.valueOf(read.paragraphsExpected().getAsInt())
                : "an unknown number of";
    }

    /**
     * Appends classification results to section builders.
     * Each chunk's classified content gets appended to its assigned section builder.
     *
     * @param classifiedContent Map of section label to content for this chunk
     * @param sectionBuilders Section builders to append to (modified in place)
     */
    private void appendClassificationResults(
            Map<String, String> classifiedContent,
            Map<String, StringBuilder> sectionBuilders) {

        // Safety cap to prevent runaway StringBuilder growth (24000 tokens at ~4 chars per token)
        int maxChars = 24000 * 4;

        // Null or blank section text creates no builder, so it cannot make a section appear in the
        // document mapping.
        classifiedContent.forEach((sectionType, content) -> {
            if (content != null && !content.isBlank()) {
                // Builders are created on first use per label, Other included, and last for the
                // whole aggregation run.
                StringBuilder builder = sectionBuilders.computeIfAbsent(
                    sectionType,
                    k -> new StringBuilder());

                // Append with cap to prevent memory issues with very long documents
                appendWithTokenCap(builder, content, maxChars);
                // The blank-line separator keeps successive batches apart. It is capped as well,
                // so a full builder gets no separator.
                appendWithTokenCap(builder, "\n\n", maxChars);
            }
        });
    }
}
