/*
 * Runs document analysis for two upload paths and stores the results. Nextgen documents are
 * streamed to a temp file, prepared, then analysed inside a transaction, and the JSON analysis and
 * counts are written back to the nextgen record. Legacy folder documents are analysed from a proxy
 * file with the document and folder dictionary terms loaded up front. The document entity is then
 * updated, and whitelist hits, an insights event and folder statistics are recorded. Both paths
 * build an AnalysisContext with NLP, dictionary, persistence and stats switched on and pass it to
 * AnalysisPipelineService, and both release their file in a finally block.
 */
package com.calvitra.analysis;

import com.calvitra.analysis.context.AnalysisContext;
import com.calvitra.analysis.context.EntryPoint;
import com.calvitra.analysis.model.DocumentAnalysisResult;
import com.calvitra.analysis.model.PreparedDocument;
import com.calvitra.analysisschema.entity.DocumentAnalysis;
import com.calvitra.common.ContextManager;
import com.calvitra.common.ProductInfo;
import com.calvitra.dictionary.service.DictionaryHomePageService;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.document.service.DocumentService;
import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.entity.Context;
import com.calvitra.entity.ResultStatistics;
import com.calvitra.folder.FolderRepository;
import com.calvitra.helper.StatisticsHelper;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.properties.ThresholdSettings;
import com.calvitra.repository.VTInsightsRecordsRepository;
import com.calvitra.service.dictionary.model.DictionaryContent;
import com.calvitra.settings.dto.ReadabilityConfiguration;
import com.calvitra.settings.dto.ReadabilityThresholdSettings;
import com.calvitra.settings.repository.ReadabilityConfigurationRepository;
import com.calvitra.settings.service.DocumentReadabilityWhitelistService;
import com.calvitra.styleguide.service.EffectiveStyleGuide;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.utils.CommonUtils;
import com.calvitra.utils.FileSystemUtils;
import com.calvitra.utils.FileTypeUtils;
import com.calvitra.vtinsights.VTInsightsEvent;
import com.calvitra.workers.AsyncJob;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

@Service
@Slf4j
@RequiredArgsConstructor
public class DocumentAnalysisService {
    private final DocumentRepository documentRepository;
    private final DocumentService documentService;
    private final FolderRepository folderRepository;
    private final DocumentReadabilityWhitelistService documentReadabilityWhitelistService;
    private final ReadabilityConfigurationRepository readabilityConfigurationRepository;
    private final DictionaryService dictionaryService;
    private final DictionaryHomePageService dictionaryHomePageService;
    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final AnalysisPipelineService analysisPipelineService;

    @Lazy
    @Autowired
    private TransactionTemplate transactionTemplate;

    public static final String AN_ERROR_OCCURRED_DURING_THE_WORD_ANALYSIS_PROCESS = "An error occurred during the Word analysis process: {}";
    /**
     * This field is static, so all instances and threads share it, and every call to
     * getDebugRequestId overwrites it.
     */
    static String debugRequestId = "";

    /**
     * Marks the job RUNNING and sets COMPLETE only after the transaction commits. Any exception is
     * logged and rethrown unchanged, and the job status is not touched again here.
     */
    public void analyseNextgenFile(AsyncJob asyncJob, NextgenDocument nextgenDocument, String username, Integer workspaceId, EffectiveStyleGuide guide) throws Exception {
        // A local copy shadows the static field, so the start and end log lines of this call share
        // one id even if another call replaces the static value meanwhile.
        String debugRequestId = getDebugRequestId();
        long startTime = Calendar.getInstance().getTimeInMillis();
        log.info("Start nextgen analyse #{}. User: {} WorkspaceId: {} FileName: [{}]", debugRequestId, username, workspaceId, nextgenDocument.getName());
        File tmpFilePath = null;
        try {
            asyncJob.setStatus(AsyncJob.JobStatus.RUNNING);

            // The content is streamed into a temp file named from the document id so the pipeline
            // can work on a file path.
            tmpFilePath = FileSystemUtils.createTempFile(nextgenDocument.getId());
            nextgenDocumentRepository.streamDocumentContentToFile(nextgenDocument.getId(), tmpFilePath);

            // The extension comes from the document name, so "report.docx" gives "docx". The
            // whitelist and thresholds come from the effective style guide, not the workspace
            // readability configuration.
            AnalysisContext context = AnalysisContext.builder()
                .username(username)
                .workspaceId(workspaceId)
                .entryPoint(EntryPoint.DOCUMENT)
                .documentExtension(FilenameUtils.getExtension(nextgenDocument.getName()))
                .shouldUseNlp(true)
                .shouldUseDictionary(true)
                .shouldPersist(true)
                .shouldGenerateDocumentStats(true)
                .isNextgen(true)
                .isVtEditor(FileTypeUtils.isVtEditorFile(nextgenDocument.getSource()))
                .nextgenDocumentId(nextgenDocument.getId())
                .readabilityWhitelist(guide.effectiveReadabilityIgnoreTerms())
                .thresholdSettings(ThresholdSettings.fromProperties(ReadabilityThresholdSettings.mapReadabilityThresholdSettingsToProperties(guide.thresholds())))
                .build();

            // Preparation runs before the transaction opens, so only the analysis and the stats
            // update run inside it.
            PreparedDocument prepared = analysisPipelineService.prepareDocument(tmpFilePath, nextgenDocument.getName(), context);

            // If analyseDocument or updateDocumentStats throws, the transaction rolls back and the
            // exception reaches the catch block below.
            transactionTemplate.executeWithoutResult(status -> {
                DocumentAnalysisResult result = analysisPipelineService.analyseDocument(prepared, nextgenDocument.getName(), context);

                nextgenDocument.setAnalysis(JSONB.jsonb(result.getDocumentAnalysisJson()));
                nextgenDocument.setWordCount(result.getWordCount());
                nextgenDocument.setParagraphCount(result.getParagraphCount());

                // Nextgen documents always get the fixed language value "NA" here.
                nextgenDocument.setLanguageDetected("NA");
                nextgenDocumentRepository.updateDocumentStats(nextgenDocument);
            });

            asyncJob.setStatus(AsyncJob.JobStatus.COMPLETE);
        } catch (Exception e) {
            log.error("Error in DocumentAnalysisService#analyseNextgenFile: " + e.getLocalizedMessage(), e);
            throw e;
        } finally {
            // This runs on success and on failure. tmpFilePath is still null if createTempFile
            // threw.
            FileSystemUtils.deleteTempFile(tmpFilePath);
            log.info("End nextgen analyse #{}. Time: {}ms.", debugRequestId, Calendar.getInstance().getTimeInMillis() - startTime);
        }
    }

    /**
     * Returns the workspace's configured whitelist, or an empty immutable list when the workspace
     * has no readability configuration.
     */
    private List<String> readabilityWhitelist(int workspaceId) {
        ReadabilityConfiguration configuration = readabilityConfigurationRepository.getReadabilityConfiguration(workspaceId);
        return configuration != null ? configuration.getWhitelist() : List.of();
    }

    /**
     * Legacy document upload path, analysed with the new pipeline.
     */
    public String analyseFileRouted(Folder folder, String docRef, String event, String username, int workspaceId)
        throws Exception {

        // Returns the analysed document's id as a string. Exceptions from loading the document,
        // the dictionaries, the analysis or the entity update propagate to the caller.
        long startTime = Calendar.getInstance().getTimeInMillis();
        log.info("Start legacy analyse (new pipeline). User: {} WorkspaceId: {} DocRef: [{}]", username, workspaceId, docRef);

        // Stamps the event date on the current context before any analysis work starts.
        Context ctx = ContextManager.getContext();
        ctx.setEventDate(CommonUtils.getEventDate());
        VTDocument doc = documentRepository.getDocument(workspaceId, folder.getId(), docRef);
        // This is obtained before the try block, so the finally release covers only failures that
        // happen after the proxy exists.
        File proxyFile = FileSystemUtils.proxy(folder.getId(), doc.getId());

        try {
            // Load dictionary terms for both document and folder dictionaries
            java.util.List<com.calvitra.dictionary.dto.DictionaryTerm> docDictTerms =
                doc.getDictionaryId() != null ? loadDictionaryTerms(doc.getDictionaryId()) : Collections.emptyList();
            // A null dictionary id on the document or folder yields an empty term list instead of
            // a lookup.
            java.util.List<com.calvitra.dictionary.dto.DictionaryTerm> folderDictTerms =
                folder.getDictionaryId() != null ? loadDictionaryTerms(folder.getDictionaryId()) : Collections.emptyList();

            // Both dictionary ids and their term lists go into the context, because
            // ParagraphAnalyser runs a dictionary only when both are non-null. Thresholds are
            // default settings, not style-guide values.
            AnalysisContext context = AnalysisContext.builder()
                .username(username)
                .workspaceId(workspaceId)
                .entryPoint(EntryPoint.DOCUMENT)
                .documentExtension(FilenameUtils.getExtension(docRef))
                .shouldUseNlp(true)
                .shouldUseDictionary(true)
                .shouldPersist(true)
                .shouldGenerateDocumentStats(true)
                .isNextgen(false)
                .documentId(doc.getId())
                .folderId(folder.getId())
                .documentDictionaryId(doc.getDictionaryId())
                .folderDictionaryId(folder.getDictionaryId())
                .documentDictionaryTerms(docDictTerms)
                .folderDictionaryTerms(folderDictTerms)
                .readabilityWhitelist(readabilityWhitelist(workspaceId))
                .thresholdSettings(new ThresholdSettings())
                .build();

            // Unlike the nextgen path, the file is analysed directly without a separate
            // prepareDocument step or a surrounding transaction.
            DocumentAnalysisResult result = analysisPipelineService.analyseDocument(proxyFile, docRef, context);

            // Deserialize JSON back to DocumentAnalysis model
            DocumentAnalysis documentAnalysis = DocumentAnalysis.mapRecordToDocumentAnalysis(result.getDocumentAnalysisJson());

            // Update Document Entity
            doc.setAnalysis(result.getDocumentAnalysisJson());
            // Word and paragraph counts are read from the deserialised JSON's document info, not
            // from the result getters.
            doc.setWordCount(documentAnalysis.getDocumentInfo().getWords());
            doc.setParagraphCount(documentAnalysis.getDocumentInfo().getParagraphs());
            doc.setReadabilityHash(readabilityConfigurationRepository.getReadabilityHash(workspaceId));
            // The bad-language hash comes from the document's dictionary and the good-language
            // hash from the folder's dictionary.
            doc.setBadLangDictHash(dictionaryService.getDictionaryWithDefaultDictionaryById(doc.getDictionaryId()).getHash());
            doc.setGoodLangDictHash(dictionaryService.getDictionaryWithDefaultDictionaryById(folder.getDictionaryId()).getHash());
            doc.setAnalysisVersion(ProductInfo.productVersion);
            // The narrowing cast wraps values above 32767, so 40000 would be stored as -25536.
            doc.setMaxWordTableColumn((short) result.getMaxWordTableColumn());
            documentRepository.updateDocument(doc);

            // Persist analytics and logging side-effects
            documentReadabilityWhitelistService.addReadabilityWhitelistHits(doc.getId(), result.getWhitelistHits());
            // Uses the event name for analysis event id 1 and an empty ResultStatistics.
            // saveVTInsightsRecord logs its own failures, so this call never aborts the method.
            saveVTInsightsRecord(workspaceId, doc.getId(), docRef,
                VTInsightsEvent.getVTInsightsEventNameBasedOnAnalysisEventId(1), username,
                new ResultStatistics(null), documentService.getDocDetectedLanguage(doc.getId()));

            // This runs after the document is saved. Its failures are only logged, so the id is
            // still returned.
            updateFolderStatsFromNewPipeline(result, doc, folder.getId(), username);

            return String.valueOf(doc.getId());
        } finally {
            // Releases the proxy whether analysis succeeded or threw.
            FileSystemUtils.release(proxyFile);
            log.info("End legacy analyse (new pipeline). Time: {}ms.", Calendar.getInstance().getTimeInMillis() - startTime);
        }
    }

    /**
     * Builds StatisticsHelper input for a single document from the pipeline result. Every map is
     * keyed by this document's id, and all exceptions are logged and swallowed.
     */
    private void updateFolderStatsFromNewPipeline(DocumentAnalysisResult result, VTDocument doc, int folderId, String username) {
        try {
            com.calvitra.entity.SentenceStatistics stats = result.getSentenceStats();
            // Sentence statistics are stamped with analysisVersion 3 before use. When they are
            // null, the stats map stays empty.
            if (stats != null) {
                stats.analysisVersion = 3;
            }

            Map<Integer, com.calvitra.entity.SentenceStatistics> statsMap = new HashMap<>();
            if (stats != null) {
                statsMap.put(doc.getId(), stats);
            }

            // Maps the document id to its document-dictionary hit count; the same count is also
            // passed as the total.
            Map<Integer, Integer> totalDocTermFreq = new HashMap<>();
            totalDocTermFreq.put(doc.getId(), result.getDocumentTermHitCount());

            // For a document named a.docx added by jo, this gives "Document 'a.docx' added by jo".
            String eventDetails = String.format("Document '%s' added", doc.getName()) + " by " + username;

            // The no-headings flag is true when headings are null or empty, and null headings are
            // replaced by an empty list.
            StatisticsHelper statsHelper = new StatisticsHelper(
                username,
                statsMap,
                result.getParagraphCount(),
                result.getWordCount(),
                result.getSectionSizes(),
                result.getHeadings() == null || result.getHeadings().isEmpty(),
                result.getHeadings() != null ? result.getHeadings() : new java.util.ArrayList<>(),
                1,
                eventDetails,
                totalDocTermFreq,
                result.getDocumentTermHitCount(),
                result.getFolderTermHitCount()
            );

            // The repositories are assigned as public fields after construction and must be set
            // before generateFolderStats runs.
            statsHelper.folderRepository = folderRepository;
            statsHelper.documentRepository = documentRepository;

            // Only this one document is passed, with the boolean options given positionally as
            // StatisticsHelper defines them.
            statsHelper.generateFolderStats(folderId, Collections.singletonList(doc),
                true, true, true, true, false, false);

        } catch (Exception e) {
            log.error("Error generating folder stats from new pipeline for doc {}: {}", doc.getId(), e.getMessage(), e);
        }
    }

    /**
     * Looks up the repository bean by name at call time instead of injecting it. Any exception is
     * logged at info level with its stack trace and is not rethrown.
     */
    private static void saveVTInsightsRecord(int workspaceId, int docID, String docName, String eventType,
                                             String username, ResultStatistics docStats, String langDetected) {
        try {
            VTInsightsRecordsRepository vtInsightsRecordsRepository = ApplicationContextUtils.getApplicationContext().getBean("vtInsightsRecordsRepository", VTInsightsRecordsRepository.class);
            vtInsightsRecordsRepository.logDocumentUpload(workspaceId, docID, docName, eventType, username, docStats, langDetected);
        } catch (Exception e) {
            log.info("Error adding stats to VTDashboard table for file -> {}\n{}", docName, CommonUtils.getStackTrace(e));
        }
    }

    /**
     * Synchronising on the class makes the write and the read of the shared field one step, so
     * each caller gets back the UUID it generated.
     */
    private static synchronized String getDebugRequestId() {
        debugRequestId = UUID.randomUUID().toString();
        return debugRequestId;
    }

    /**
     * Loads the stored dictionary content and maps it to terms. Its checked exceptions propagate
     * to analyseFileRouted and abort the analysis.
     */
    private java.util.List<com.calvitra.dictionary.dto.DictionaryTerm> loadDictionaryTerms(Integer dictionaryId)
        throws java.sql.SQLException, com.calvitra.exception.dictionary.DictionaryUnexpectedException,
        com.calvitra.exception.dictionary.DictionaryNotFoundException {
        DictionaryContent dictionaryContent = dictionaryHomePageService.loadDictionaryContent(dictionaryId);
        return dictionaryService.mapDictionaryContentToDictionaryTermList(dictionaryContent);
    }
}
