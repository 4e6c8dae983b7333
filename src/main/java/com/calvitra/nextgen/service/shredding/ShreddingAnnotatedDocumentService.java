/*
 * Produces an annotated copy of a Word document in the background. The request thread checks the
 * file type, registers a job in the servlet context's job store and returns the job id at once. A
 * worker thread then reloads the paragraph info using the requested criticality filters, streams
 * the stored document to a temp file, and runs DocxUtils to insert the comments. It records either
 * a download URL or a failure on the job.
 */
package com.calvitra.nextgen.service.shredding;

import com.calvitra.common.ContextManagerService;
import com.calvitra.dictionary.Dictionary;
import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.dictionary.helper.DictionaryHelper;
import com.calvitra.discovery.dto.ShredOptionsRequest;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.docx.impl.DocxUtils;
import com.calvitra.enums.Languages;
import com.calvitra.nextgen.dto.AnnotatedDocumentExportRequest;
import com.calvitra.nextgen.exception.AnnotatedDocNotSupportedException;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.response.JobStoreStatus;
import com.calvitra.terms.ParagraphInfo;
import com.calvitra.utils.CommonUtils;
import com.calvitra.utils.FileTypeUtils;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobHelper;
import com.calvitra.workers.AsyncJobStore;
import com.calvitra.workers.WorkerThreadPool;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Builds the annotated source document (review comments inserted into the .docx) via the shared DocxUtils helper. The
 * annotation criticality filters are taken straight from the request, and the paragraph set is reloaded
 * (ShreddingParagraphInfoLoader) honouring those filters.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class ShreddingAnnotatedDocumentService {

    private static final String ASYNC_JOB_STORE_ATTR = "asyncJobStore";
    private static final String DOCX_EXTENSION = ".docx";
    private static final String REPORTS_DIRECTORY_NAME = "reports";
    private static final String ANNOTATED_SOURCE_PREFIX = "annotated-source-";

    private final ContextManagerService contextManagerService;
    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final ShreddingParagraphInfoLoader paragraphInfoLoader;

    public JobStoreStatus generateAnnotatedDocument(HttpServletRequest request,
                                                    ShreddingReport shreddingReport,
                                                    NextgenDocument nextgenDocument,
                                                    AnnotatedDocumentExportRequest body)
            throws AnnotatedDocNotSupportedException {
        // Only names that FileTypeUtils accepts as Word files go on; anything else is rejected
        // before a job is created.
        if (!FileTypeUtils.isWordFile(nextgenDocument.getName())) {
            throw new AnnotatedDocNotSupportedException();
        }
        // Username and workspace are read here, while the request's context is available. The
        // worker re-initialises the context from the username.
        String username = contextManagerService.getContext().getUsername();
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        AsyncJobStore jobStore = (AsyncJobStore) request.getServletContext().getAttribute(ASYNC_JOB_STORE_ATTR);
        AsyncJob job = AsyncJobHelper.createJob(jobStore, username, workspaceId, AsyncJob.JobType.REPORT, "Job queued.");
        // The task is queued and this method returns straight away. The "success" status means the
        // job was queued, not that the document is ready.
        WorkerThreadPool.runTask(() -> {
            job.setStatus(AsyncJob.JobStatus.RUNNING);
            jobStore.updateJob(job);
            try {
                contextManagerService.initContext(username, workspaceId);
                String fileUrl = buildAnnotatedDocument(shreddingReport, nextgenDocument, body, workspaceId);
                AsyncJobHelper.updateCompletedJob(jobStore, job, fileUrl);
            } catch (Exception e) {
                log.error(CommonUtils.getStackTrace(e));
                AsyncJobHelper.updateFailedJob(jobStore, job);
            }
        });
        return new JobStoreStatus(job.getJobId(), "success");
    }

    String buildAnnotatedDocument(ShreddingReport shreddingReport,
                                  NextgenDocument nextgenDocument,
                                  AnnotatedDocumentExportRequest body,
                                  int workspaceId) throws Exception {
        Dictionary.File dictionaryFile = Dictionary.getFile(shreddingReport.getDictionaryId());
        Map<String, DictionaryTerm> bpTerms = DictionaryHelper.getBPTerms(dictionaryFile);
        // The id of every BP term in the report's dictionary is passed as a term name, so the
        // loader considers all terms.
        List<String> allTermNames = bpTerms.values().stream()
                .map(t -> t.getId().toString())
                .collect(Collectors.toList());
        // A missing filter list becomes an empty list rather than null.
        List<String> criticalityFilters = body.criticalityFilters() == null ? List.of() : body.criticalityFilters();
        // Fixed options: no hidden paragraphs, no splitting by sentence, no new row per hit, no
        // highlighting of all terms, and no references in content. Only the criticality filters
        // come from the request.
        ShredOptionsRequest options = new ShredOptionsRequest();
        options.setCriticalityFilters(criticalityFilters);
        options.setHiddenParagraphs(new ArrayList<>());
        options.setSplitBySentence(false);
        options.setNewRowOnHit(false);
        options.setHighlightAllTerms(false);
        options.setDisplayRefsInContent(false);
        List<ParagraphInfo> paragraphInfos = paragraphInfoLoader.load(shreddingReport, nextgenDocument,
                allTermNames, options, workspaceId);
        // The source copy is written into the reports directory under the system temp directory.
        File source = createSourceFileInReportsDirectory();
        // The source copy is annotated in place and becomes the download, which deletes it once
        // sent; a failed build deletes it here, and deleteOnExit covers a download never made.
        source.deleteOnExit();
        File annotated;
        try {
            nextgenDocumentRepository.streamDocumentContentToFile(nextgenDocument.getId(), source);
            Locale locale = resolveLocale(nextgenDocument.getLanguageDetected());
            annotated = DocxUtils.createDocxWithAnnotations(source, paragraphInfos, bpTerms,
                    body.categoryAsCommentAuthor(), locale, nextgenDocument.getLanguageDetected(), null);
        } catch (Exception e) {
            Files.deleteIfExists(source.toPath());
            throw e;
        }
        // Only a trailing, case-sensitive ".docx" is removed, with the dot escaped for the regex.
        // "Bid.docx" becomes "Bid_Annotated.docx", while "Bid.DOCX" becomes
        // "Bid.DOCX_Annotated.docx".
        String baseName = nextgenDocument.getName().replaceFirst("\\" + DOCX_EXTENSION + "$", "");
        String downloadFilename = baseName + "_Annotated" + DOCX_EXTENSION;
        // Only the download filename is URL-encoded; the generated file's name goes into the URL
        // as it is.
        return "/report?filename=" + annotated.getName()
                + "&downloadFilename=" + URLEncoder.encode(downloadFilename, StandardCharsets.UTF_8);
    }

    Locale resolveLocale(String languageDetected) {
        // Only French and Spanish produce a specific locale, built from the detected string used
        // as the language tag. A null or any other language falls back to the JVM default locale.
        if (languageDetected == null) return Locale.getDefault();
        if (languageDetected.equalsIgnoreCase(Languages.FRENCH.toString())
                || languageDetected.equalsIgnoreCase(Languages.SPANISH.toString())) {
            return new Locale.Builder().setLanguage(languageDetected).build();
        }
        return Locale.getDefault();
    }

    private File createSourceFileInReportsDirectory() throws IOException {
        String reportsPath = System.getProperty("java.io.tmpdir") + File.separator + REPORTS_DIRECTORY_NAME;
        // createDirectories does not fail if the directory already exists as a directory.
        if (Files.notExists(Paths.get(reportsPath))) {
            Files.createDirectories(Paths.get(reportsPath));
        }
        // createTempFile adds a unique part between prefix and suffix, so concurrent jobs write to
        // separate source files.
        return File.createTempFile(ANNOTATED_SOURCE_PREFIX, DOCX_EXTENSION, new File(reportsPath));
    }
}
