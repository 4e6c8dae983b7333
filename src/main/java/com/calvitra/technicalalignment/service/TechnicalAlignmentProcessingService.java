/*
 * Runs one queued Technical Alignment analysis for a Quartz job. It checks the feature gate,
 * claims the row as IN_PROGRESS and runs four steps under the pinned provider: term extraction,
 * frequency counts, opportunity hits, then contract hits. It then writes a terminal status guarded
 * on IN_PROGRESS and sends a report-created notification. Each step checks the gate first and
 * throws AnalysisCancelledException when the feature is gone, which leaves the row's status
 * untouched. Progress and failures are broadcast as SSE events on the flow "ta-analysis-" plus the
 * analysis id.
 */
package com.calvitra.technicalalignment.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.documentstore.db.tables.pojos.TaAnalyses;
import com.calvitra.documentstore.db.tables.pojos.TaExtractedTerms;
import com.calvitra.entityassignment.EntityType;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmFeatureGate;
import com.calvitra.llmconfig.service.LlmProviderPins;
import com.calvitra.notification.reportcreated.ReportCreatedNotifier;
import com.calvitra.notification.reportcreated.ReportKind;
import com.calvitra.sse.service.EnhancedSseService;
import com.calvitra.technicalalignment.dto.TaAnalysisEventType;
import com.calvitra.technicalalignment.dto.TaContractDocumentsDto;
import com.calvitra.technicalalignment.dto.TaContractDto;
import com.calvitra.technicalalignment.dto.TechnicalAlignmentErrorCode;
import com.calvitra.technicalalignment.exception.AnalysisCancelledException;
import com.calvitra.technicalalignment.exception.LlmProcessingException;
import com.calvitra.technicalalignment.llm.exception.LlmGenerationException;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentAnalysisRepository;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentAnalysisStatusRepository;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentTermRepository;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * The final fields are injected through the Lombok-generated constructor, while llmFeatureGate is
 * field-injected, so it is not a constructor argument.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TechnicalAlignmentProcessingService {

    /**
     * Status strings written to the analysis row; every terminal write here is conditional on the
     * row still being IN_PROGRESS.
     */
    public static final String FAILED = "FAILED";
    public static final String IN_PROGRESS = "IN_PROGRESS";
    public static final String COMPLETED = "COMPLETED";
    public static final String CANCELLED = "CANCELLED";
    /**
     * Stored as the row's message when the gate is closed before the job claims the row;
     * package-private rather than public.
     */
    static final String CANCELLED_BEFORE_START =
            "Cancelled before it started because Technical Alignment is unavailable.";
    /**
     * Two placeholders take the analysis id and the exception message; callers pass the exception
     * as an extra trailing argument, so SLF4J also logs its stack trace.
     */
    public static final String ANALYSIS_PROCESSING_ERROR_MESSAGE = "Error processing analysis {}: {}";

    private final TechnicalAlignmentAnalysisRepository analysisRepository;
    private final TechnicalAlignmentAnalysisStatusRepository analysisStatusRepository;
    private final TechnicalAlignmentTermRepository termRepository;
    private final TermExtractionService termExtractionService;
    private final ObjectMapper objectMapper;
    private final EnhancedSseService sseService;
    /**
     * begin is called only after a successful claim; finish is called for COMPLETED or FAILED,
     * never for a cancellation.
     */
    private final TaAnalysisRunRecorder runRecorder;
    private final ReportCreatedNotifier reportCreatedNotifier;

    // Lazy: keeps the gate off this bean's eager creation chain.
    @Lazy
    @Autowired
    private LlmFeatureGate llmFeatureGate;

    /**
     * Normal scheduling entry point; equivalent to the recovering overload with false.
     */
    public void processAnalysisViaQuartz(Integer analysisId, String quartzJobName, String quartzJobGroup, String quartzInstanceName) {
        processAnalysisViaQuartz(analysisId, quartzJobName, quartzJobGroup, quartzInstanceName, false);
    }

    /**
     * {@code recovering} is passed through to the status claim for a job re-running after a crash.
     */
    public void processAnalysisViaQuartz(Integer analysisId, String quartzJobName, String quartzJobGroup,
                                       String quartzInstanceName, boolean recovering) {
        log.info("Processing analysis {} via Quartz job {}/{} on instance {}", 
                analysisId, quartzJobGroup, quartzJobName, quartzInstanceName);
        
        // A missing row ends the job quietly: no status write, no SSE event and no exception for
        // Quartz.
        Optional<TaAnalyses> analysisOpt = analysisRepository.findById(analysisId);
        if (analysisOpt.isEmpty()) {
            log.error("Analysis {} not found, cannot process", analysisId);
            return;
        }
        
        TaAnalyses analysis = analysisOpt.get();
        
        // The gate is checked before the claim, so a queued row is cancelled rather than moved to
        // IN_PROGRESS, and runRecorder.begin only runs for a job that actually owns the row.
        try {
            // Technical Alignment is unavailable: cancel the queued analysis instead of starting it.
            if (!llmFeatureGate.isAvailable(LlmFeature.TECHNICAL_ALIGNMENT)) {
                cancelBeforeStart(analysisId);
                return;
            }

            // Atomically claim the row for this job; stop if it is no longer queued.
            if (!claimForProcessing(analysisId, quartzJobName, quartzJobGroup, quartzInstanceName, recovering)) {
                // Zero rows claimed means another writer already moved the row, so this job
                // returns without recording a run or notifying anyone.
                return;
            }

            runRecorder.begin(analysisId, analysis.getWorkspaceId());
            // Pin the feature's configured provider for everything this processing runs.
            LlmProviderPins.pinning(LlmFeature.TECHNICAL_ALIGNMENT, () -> processAnalysis(analysis));

            // Guarded terminal status: a row that already left IN_PROGRESS is not overwritten.
            if (!updateAnalysisStatus(analysisId, TechnicalAlignmentProcessingService.COMPLETED)) {
                return;
            }
            // Runs only when the guarded COMPLETED write changed a row; an exception thrown
            // here lands in the generic catch below, where the FAILED write is skipped because the
            // row is no longer IN_PROGRESS.
            notifyAnalysisCreated(analysis);
            runRecorder.finish(analysisId, TaAnalysisRunRecorder.Outcome.COMPLETED);
        } catch (AnalysisCancelledException e) {
            // The row belongs to whoever cancelled it; its status is left untouched.
            log.info("Analysis {} stopped at a cancellation checkpoint, status left untouched: {}",
                    analysisId, e.getMessage());
            // Listeners get an ANALYSIS_FAILED event carrying GENAI_DISABLED, although no status
            // is written for the row.
            sendFailureNotificationToSse(analysisId, TechnicalAlignmentErrorCode.GENAI_DISABLED);
            // Deliberately no runRecorder.finish: this run is neither completed nor failed.
        } catch (Exception e) {
            log.error(TechnicalAlignmentProcessingService.ANALYSIS_PROCESSING_ERROR_MESSAGE, analysisId, e.getMessage(), e);
            // failureCode picks the stored code; if the row already left IN_PROGRESS, for example
            // because it was cancelled, this write changes nothing.
            updateAnalysisStatusWithError(analysisId, TechnicalAlignmentProcessingService.FAILED, e.getMessage(), failureCode(e));
            // The rethrow below compiles without a throws clause because the try body throws only
            // unchecked exceptions; adding a call that throws a checked exception would change
            // that.
            runRecorder.finish(analysisId, TaAnalysisRunRecorder.Outcome.FAILED);
            // Rethrow so the calling Quartz job sees the failure.
            throw e;
        }
    }

    /**
     * Emits a {@code report_created} notification for a completed Technical Alignment report.
     * Scope fields come from the analysis row; an analysis lacking any of them emits nothing.
     */
    private void notifyAnalysisCreated(TaAnalyses analysis) {
        // Any missing scope field skips the notification silently; a non-null owner type whose
        // name matches no EntityType constant makes valueOf throw IllegalArgumentException.
        if (analysis.getOwnerType() == null || analysis.getOwnerId() == null
                || analysis.getWorkspaceId() == null || analysis.getCreatedBy() == null) {
            return;
        }
        reportCreatedNotifier.notifyReportCreated(
                analysis.getWorkspaceId(),
                EntityType.valueOf(analysis.getOwnerType().name()),
                analysis.getOwnerId(),
                ReportKind.TECHNICAL_ALIGNMENT,
                analysis.getName(),
                analysis.getCreatedBy(),
                analysis.getId());
    }

    /**
     * Runs inside the provider pin; it reports step progress over SSE but never writes the row's
     * status itself.
     */
    private void processAnalysis(TaAnalyses analysis) {
        Integer analysisId = analysis.getId();
        // Binds the analysis id once so every step and the extraction service publish to the same
        // flow.
        BiConsumer<TaAnalysisEventType, String> notify = (eventType, message) ->
                sendNotificationToSse(analysisId, eventType, message);

        log.info("Starting processing for analysis {}", analysisId);

        try {
            // Execute steps sequentially: term extraction -> term frequencies -> opportunity hits -> contract hits
            long startTime = System.currentTimeMillis();
            List<TaExtractedTerms> extractedTerms = extractTermsStep(analysis, notify);
            // Wall-clock durations, used only for the log lines below.
            long extractionDuration = System.currentTimeMillis() - startTime;
            log.info("Analysis {}: Term extraction completed in {}", analysisId, formatDuration(extractionDuration));

            // A run that produced no terms fails instead of completing as empty.
            if (extractedTerms.isEmpty()) {
                // With no other cause matched, failureCode maps this exception to
                // TERM_EXTRACTION_FAILED.
                throw new LlmProcessingException("Analysis produced zero terms from all documents");
            }

            startTime = System.currentTimeMillis();
            updateTermFrequenciesStep(extractedTerms, analysis);
            long frequencyDuration = System.currentTimeMillis() - startTime;
            log.info("Analysis {}: Term frequency update completed in {}", analysisId, formatDuration(frequencyDuration));

            startTime = System.currentTimeMillis();
            populateOpportunityHitDetailsStep(analysis, notify);
            long opportunityHitsDuration = System.currentTimeMillis() - startTime;
            log.info("Analysis {}: Opportunity hit details population completed in {}", analysisId, formatDuration(opportunityHitsDuration));

            startTime = System.currentTimeMillis();
            processContractsStep(analysis, notify);
            long contractProcessingDuration = System.currentTimeMillis() - startTime;
            log.info("Analysis {}: Contract processing completed in {}", analysisId, formatDuration(contractProcessingDuration));

            notify.accept(TaAnalysisEventType.ANALYSIS_COMPLETED, "Analysis completed successfully");
            log.info("Successfully completed analysis {}", analysisId);

        } catch (AnalysisCancelledException e) {
            // Cancellation is not a failure: rethrow without overwriting the status the disable
            // sweep wrote, and without the misleading "Error processing" log a catch-all would emit.
            log.info("{} — leaving status as written by the disable sweep", e.getMessage());
            // The outer catch for AnalysisCancelledException sends the GENAI_DISABLED event and
            // skips runRecorder.finish.
            throw e;
        } catch (Exception e) {
            // The outer generic catch logs the same failure again with the same template, so a
            // step failure appears twice in the log.
            log.error(TechnicalAlignmentProcessingService.ANALYSIS_PROCESSING_ERROR_MESSAGE, analysisId, e.getMessage(), e);
            TechnicalAlignmentErrorCode errorCode = failureCode(e);
            // This is the only SSE failure event for step errors; failures raised after
            // processAnalysis returns produce no failure event.
            sendFailureNotificationToSse(analysisId, errorCode, TechnicalAlignmentErrorMessageProvider.getUserFriendlyMessage(errorCode, e));

            // Re-throw the exception so the calling Quartz job can handle it
            throw e;
            // Note: Status update is handled by the calling method
        }
    }

    /**
     * Throws {@link AnalysisCancelledException} when Technical Alignment is no longer available.
     */
    void requireAnalysisAiEnabled(Integer analysisId) {
        // Checked at the start of each step and once per contract document, so a gate that closes
        // mid-call is noticed only at the next checkpoint.
        if (!llmFeatureGate.isAvailable(LlmFeature.TECHNICAL_ALIGNMENT)) {
            throw new AnalysisCancelledException(analysisId);
        }
    }

    /**
     * Step 1: Extract terms from the opportunity documents
     */
    private List<TaExtractedTerms> extractTermsStep(TaAnalyses analysis, BiConsumer<TaAnalysisEventType, String> notificationCallback) {
        // The checkpoint comes before the started event, so a cancelled run emits no extraction
        // events.
        requireAnalysisAiEnabled(analysis.getId());
        notificationCallback.accept(TaAnalysisEventType.TERMS_EXTRACTION_STARTED, "Starting terms extraction from the opportunity documents");

        // The callback is passed on so the extraction service can publish its own progress events
        // on the same flow.
        List<TaExtractedTerms> extractedTerms = termExtractionService.extractTermsFromOwnerDocuments(analysis, notificationCallback);

        notificationCallback.accept(TaAnalysisEventType.TERMS_EXTRACTION_COMPLETED,
                               "Extracted " + extractedTerms.size() + " terms");
        log.info("Extracted {} terms from opportunity documents", extractedTerms.size());

        return extractedTerms;
    }

    /**
     * Updates term frequency counts for extracted terms
     */
    private void updateTermFrequenciesStep(List<TaExtractedTerms> extractedTerms, TaAnalyses analysis) {
        // The gate is checked again because extraction may take long enough for the feature to be
        // switched off.
        requireAnalysisAiEnabled(analysis.getId());
        termExtractionService.updateTermsFrequencyCount(extractedTerms, analysis);
        log.debug("Updated term frequency counts for {} terms", extractedTerms.size());
    }

    /**
     * Populates hit details for the opportunity terms of this analysis
     */
    private void populateOpportunityHitDetailsStep(TaAnalyses analysis, BiConsumer<TaAnalysisEventType, String> notificationCallback) {
        requireAnalysisAiEnabled(analysis.getId());
        // The repository returns a map from term row id to its hit-details JSONB, and each row is
        // then loaded and updated in turn.
        notificationCallback.accept(TaAnalysisEventType.OPPORTUNITY_HITS_STARTED, "Populating opportunity hit details");
        log.info("Populating opportunity hit details for analysis {}", analysis.getId());

        // Use the repository method to create opportunity hits from the analysis
        Map<Integer, JSONB> opportunityHitsMap = termRepository.createOpportunityHitsForTerms(analysis.getId(), analysis.getWorkspaceId());

        // Update hit_details for each opportunity term
        opportunityHitsMap.forEach((opportunityId, hitDetailsJsonb) -> {
            // Per-entry handling: an id with no row is skipped silently, and a failed lookup or
            // update is logged and skipped, so one bad row never fails the analysis.
            try {
                Optional<TaExtractedTerms> opportunityOpt = termRepository.findById(opportunityId);
                if (opportunityOpt.isPresent()) {
                    TaExtractedTerms opportunity = opportunityOpt.get();
                    opportunity.setHitDetails(hitDetailsJsonb);
                    termRepository.update(opportunity);
                    log.debug("Updated hit details for opportunity {}", opportunityId);
                }
            } catch (Exception e) {
                log.error("Error updating hit details for opportunity {}: {}", opportunityId, e.getMessage(), e);
            }
        });

        // The count is the map size, including skipped entries. For example, 10 entries with 2
        // failed updates still report "Populated hit details for 10 terms".
        notificationCallback.accept(TaAnalysisEventType.OPPORTUNITY_HITS_COMPLETE,
                               "Populated hit details for " + opportunityHitsMap.size() + " terms");
        log.info("Populated opportunity hit details for {} terms in analysis {}",
                 opportunityHitsMap.size(), analysis.getId());
    }

    /**
     * Processes contract documents and finds term hits
     */
    private void processContractsStep(TaAnalyses analysis, BiConsumer<TaAnalysisEventType, String> notificationCallback) {
        // Counting the documents inside processAllContractDocuments checks the gate again per
        // document.
        requireAnalysisAiEnabled(analysis.getId());
        // Process all contract documents in the analysis
        processAllContractDocuments(analysis, notificationCallback);

        notificationCallback.accept(TaAnalysisEventType.CONTRACT_HITS_COMPLETE, "Extracted contract hits");
    }

    /**
     * Processes all contract documents for the analysis using batch SQL.
     * The contracts JSONB is only read to count documents for progress reporting;
     * the term hits are created by a single batch SQL call.
     */
    private void processAllContractDocuments(TaAnalyses analysis, BiConsumer<TaAnalysisEventType, String> notificationCallback) {
        // The document count only feeds the progress message; the hits themselves come from one
        // batch call keyed on the analysis id.
        log.info("Processing contract documents for analysis {}", analysis.getId());

        // Get total number of documents for progress tracking
        int totalDocuments = countContractDocuments(analysis);

        // Both call paths here pass a non-null callback, but the null guard lets the method run
        // without notifications.
        if (notificationCallback != null) {
            notificationCallback.accept(TaAnalysisEventType.CONTRACT_PROCESSING_STARTED,
                                   "Starting contract document processing for " + totalDocuments + " documents");
        }

        // Use batch SQL to create all contract hits for all terms from this analysis
        Integer hitCount = termRepository.createContractHitsFromAnalysis(analysis.getId());

        // A null hit count from the repository is reported as 0.
        if (notificationCallback != null) {
            notificationCallback.accept(TaAnalysisEventType.CONTRACT_PROCESSING_COMPLETED,
                                   "Completed contract document processing - created " + (hitCount != null ? hitCount : 0) + " term hits");
        }

        log.info("Completed contract document processing for analysis {}", analysis.getId());
    }

    /**
     * Counts the total number of contract documents for progress tracking
     */
    private int countContractDocuments(TaAnalyses analysis) {
        // Documents are counted one gate check at a time. For example, contracts holding 4
        // documents, null documents and 2 documents give 6 checks and a total of 6, and a closed
        // gate stops the step with AnalysisCancelledException even during counting.
        int totalDocuments = 0;
        for (TaContractDto contract : parseContracts(analysis)) {
            List<TaContractDocumentsDto> documents = contract.getDocuments();
            if (documents == null) {
                continue;
            }
            for (TaContractDocumentsDto ignored : documents) {
                requireAnalysisAiEnabled(analysis.getId());
                totalDocuments++;
            }
        }
        return totalDocuments;
    }

    /**
     * Parses the contracts JSONB data from analysis
     */
    private List<TaContractDto> parseContracts(TaAnalyses analysis) {
        // Any failure, including a null contracts column, yields an empty list and a count of 0,
        // while the contract batch call still runs. A JSON null parses to null and is also turned
        // into an empty list.
        try {
            List<TaContractDto> parsed = objectMapper.readValue(
                    analysis.getContracts().data(),
                    objectMapper.getTypeFactory().constructCollectionType(List.class, TaContractDto.class)
            );
            return parsed != null ? parsed : List.of();
        } catch (Exception e) {
            log.warn("Could not parse contracts for document count: {}", e.getMessage());
            return List.of();
        }
    }

    /**
     * The repository returns the number of rows changed; 0 means the row was no longer
     * IN_PROGRESS, and false is returned.
     */
    private boolean updateAnalysisStatus(Integer analysisId, String status) {
        // Guarded on IN_PROGRESS: a row that another writer already moved on (e.g. to CANCELLED)
        // is not overwritten by this terminal write.
        int updated = analysisStatusRepository.updateStatusIfCurrent(analysisId, IN_PROGRESS, status, null);
        if (updated == 0) {
            log.info("Skipping analysis {} status update to {}: status already moved on", analysisId, status);
        } else {
            log.info("Updated analysis {} status to {}", analysisId, status);
        }
        return updated > 0;
    }

    private boolean claimForProcessing(Integer analysisId, String quartzJobName, String quartzJobGroup, String quartzInstanceName,
                                       boolean recovering) {
        // The recovering flag is passed through unchanged; zero updated rows means the row could
        // not be claimed, and the caller then returns.
        if (analysisStatusRepository.claimForProcessing(analysisId, quartzJobName, quartzJobGroup, quartzInstanceName, recovering) == 0) {
            log.info("Analysis {} is no longer queued, so job {}/{} will not process it",
                    analysisId, quartzJobGroup, quartzJobName);
            return false;
        }

        log.info("Updated analysis {} status to {} with Quartz info (job={}/{}, instance={})",
                analysisId, IN_PROGRESS, quartzJobGroup, quartzJobName, quartzInstanceName);
        return true;
    }

    /**
     * Marks a still-active row CANCELLED and notifies listeners. If the row has already left
     * the queue, only logs that.
     */
    private void cancelBeforeStart(Integer analysisId) {
        // Zero updated rows means the row had already left the queue, so no SSE event is sent.
        if (analysisStatusRepository.updateStatusIfActive(analysisId, CANCELLED, CANCELLED_BEFORE_START) == 0) {
            log.info("Analysis {} had already left the queue when Technical Alignment became unavailable", analysisId);
            return;
        }
        log.info("Analysis {} cancelled before it started: Technical Alignment is unavailable", analysisId);

        sendFailureNotificationToSse(analysisId, TechnicalAlignmentErrorCode.GENAI_DISABLED);
    }

    /**
     * The error code's string form is stored alongside the message for the failed row.
     */
    private void updateAnalysisStatusWithError(Integer analysisId, String status, String errorMessage, TechnicalAlignmentErrorCode errorCode) {
        // Guarded on IN_PROGRESS: a row that another writer already moved on (e.g. to CANCELLED)
        // is not overwritten with this FAILED.
        int updated = analysisStatusRepository.updateStatusIfCurrent(analysisId, IN_PROGRESS, status, errorMessage,
                errorCode.getCode());
        if (updated == 0) {
            log.info("Skipping analysis {} status update to {}: status already moved on", analysisId, status);
        } else {
            log.info("Updated analysis {} status to {} with error: {}", analysisId, status, errorMessage);
        }
    }

    // ===============================================
    // SSE Notification Methods
    // ===============================================

    private void sendNotificationToSse(Integer analysisId, TaAnalysisEventType event, String message) {
        // Map.of throws NullPointerException on a null value, so the message and the event value
        // must both be non-null.
        Map<String, String> messageData = Map.of(
                "message", message,
                "title", getOperationTitle(event),
                "eventType", event.getValue()
        );

        // The flow id format must match the one in the failure sender, because subscribers listen
        // on this single id per analysis.
        String flowId = "ta-analysis-" + analysisId;
        sseService.broadcastToFlow(flowId, event.getValue(), messageData);
        log.debug("Broadcast SSE message to flow id: {}, event: {}", flowId, event.getValue());
    }


    /** Maps a processing failure to the operator-facing error code recorded with the failed analysis. */
    static TechnicalAlignmentErrorCode failureCode(Exception e) {
        // An unreachable LLM takes precedence over the output token limit.
        if (LlmGenerationException.isUnreachable(e)) {
            // Order decides the code: an exception that is both unreachable and over the token
            // limit maps to GENAI_DISABLED.
            return TechnicalAlignmentErrorCode.GENAI_DISABLED;
        }
        if (TechnicalAlignmentErrorMessageProvider.isOutputTokenLimitTooLow(e)) {
            return TechnicalAlignmentErrorCode.OUTPUT_TOKEN_LIMIT_TOO_LOW;
        }
        // Any LlmProcessingException, such as the zero-terms failure, gives
        // TERM_EXTRACTION_FAILED; every other exception gives UNKNOWN_ERROR.
        return (e instanceof LlmProcessingException)
                ? TechnicalAlignmentErrorCode.TERM_EXTRACTION_FAILED
                : TechnicalAlignmentErrorCode.UNKNOWN_ERROR;
    }

    /** Sends a failure notification with the error code's default user-friendly message. */
    private void sendFailureNotificationToSse(Integer analysisId, TechnicalAlignmentErrorCode errorCode) {
        // Used for the cancellation paths, which have no exception to derive a message from.
        sendFailureNotificationToSse(
                analysisId,
                errorCode,
                TechnicalAlignmentErrorMessageProvider.getUserFriendlyMessage(errorCode)
        );
    }

    private void sendFailureNotificationToSse(Integer analysisId, TechnicalAlignmentErrorCode errorCode, String userMessage) {

        // "message" and "userMessage" carry the same text; a null userMessage or a null code makes
        // Map.of throw NullPointerException.
        Map<String, String> messageData = Map.of(
                "message", userMessage,
                "title", "Analysis Failed",
                "eventType", TaAnalysisEventType.ANALYSIS_FAILED.getValue(),
                "userMessage", userMessage,
                "errorCode", errorCode.getCode()
        );

        String flowId = "ta-analysis-" + analysisId;
        sseService.broadcastToFlow(flowId, TaAnalysisEventType.ANALYSIS_FAILED.getValue(), messageData);
        log.debug("Broadcast SSE failure message to flow id: {}, errorCode: {}", flowId, errorCode.getCode());
    }

    /**
     * Maps Technical Alignment SSE event types to user-friendly operation titles
     */
    private String getOperationTitle(TaAnalysisEventType eventType) {
        // The switch has no default, so it must list every enum constant; adding a
        // TaAnalysisEventType constant without a case stops this from compiling.
        return switch (eventType) {
            case TERMS_EXTRACTION_STARTED, TERMS_EXTRACTION_COMPLETED ->
                    "Term Extraction";
            case DOCUMENT_EXTRACTION_STARTED, DOCUMENT_EXTRACTION_COMPLETED ->
                    "Document Processing";
            case SYNONYMS_GENERATION_STARTED, SYNONYMS_GENERATION_COMPLETED, SYNONYMS_COMPLETE ->
                    "Synonym Generation";
            case OPPORTUNITY_HITS_STARTED ->
                    "Mapping Opportunity terms";
            case OPPORTUNITY_HITS_COMPLETE ->
                    "Mapping Opportunity terms finished";
            case CONTRACT_PROCESSING_STARTED, CONTRACT_PROCESSING_COMPLETED, CONTRACT_HITS_COMPLETE ->
                    "Contract Processing";
            case ANALYSIS_COMPLETED ->
                    "Analysis Complete";
            case ANALYSIS_FAILED ->
                    "Analysis Failed";
        };
    }

    /**
     * Formats duration in milliseconds to human-readable format (e.g., "2m 30s", "1h 5m 3s")
     */
    private String formatDuration(long durationMs) {
        // Examples: 45300 ms gives 45 seconds and prints "45.3s"; 150000 ms gives "2m 30s";
        // 3903000 ms gives 3903 seconds, 65 minutes and 3 seconds left, printed as "1h 5m 3s". The
        // decimal form follows the default locale.
        long seconds = durationMs / 1000;
        if (seconds < 60) {
            return String.format("%.1fs", durationMs / 1000.0);
        }

        long minutes = seconds / 60;
        long remainingSeconds = seconds % 60;
        if (minutes < 60) {
            return String.format("%dm %ds", minutes, remainingSeconds);
        }

        long hours = minutes / 60;
        long remainingMinutes = minutes % 60;
        return String.format("%dh %dm %ds", hours, remainingMinutes, remainingSeconds);
    }

}
