/*
 * Handles report HTTP requests. saveDocument turns request parameters into a ReportContext, then
 * either writes a PDF straight to the response or queues an async job and returns its id as JSON.
 * getDocument streams a finished file by name. Both use the reports folder under java.io.tmpdir,
 * which is the same path given to ReportContext and used by ReportDownloadService.createResponse.
 * Queued jobs run on WorkerThreadPool, dispatch on ReportType to ReportDownloadService, and store
 * either the file URL or a user-facing error text in the AsyncJobStore.
 */
package com.calvitra.report.service;

import com.calvitra.common.ContextManager;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.docx.exception.DocumentAnnotationException;
import com.calvitra.docx.exception.DocumentParseException;
import com.calvitra.docx.exception.GeneralAnnotatedDocException;
import com.calvitra.exception.report.DataOutOfSyncException;
import com.calvitra.folder.FolderRepository;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.report.ReportType;
import com.calvitra.report.TermListManager;
import com.calvitra.report.excel.impl.compare.CompareDocs;
import com.calvitra.report.excel.model.dto.context.ReportContext;
import com.calvitra.report.pdf.PDFReportGenerator;
import com.calvitra.utils.CommonUtils;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobHelper;
import com.calvitra.workers.AsyncJobStore;
import com.calvitra.workers.WorkerThreadPool;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ReportService {

    private static final String FOLDER_ID = "folderId";
    private static final String ERROR = "error";
    private static final String DOC_NAME = "doc";
    private static final String DOC_ID = "docId";
    /**
     * Key under which the folder's name is kept in the context parameters. It is looked up from
     * the repository only when the request does not already supply it.
     */
    public static final String DOC_SET = "docSet";

    private final IntercomService intercomService;
    private final DocumentRepository documentRepository;
    private final FolderRepository folderRepository;
    private final ReportDownloadService reportDownloadService;

    public ReportService(IntercomService intercomService,
                         DocumentRepository documentRepository,
                         FolderRepository folderRepository,
                         ReportDownloadService reportDownloadService) {
        this.intercomService = intercomService;
        this.documentRepository = documentRepository;
        this.folderRepository = folderRepository;
        this.reportDownloadService = reportDownloadService;
    }

    /**
     * filename and downloadFilename are the two query parameters in the URL built by
     * ReportDownloadService.createResponse, so the two methods must keep the same names.
     */
    public void getDocument(HttpServletRequest request, HttpServletResponse response) {
        TermListManager manager = new TermListManager(request);
        String filename = request.getParameter("filename");
        // Must match the reports path passed to ReportContext in getReportContext, or generated
        // files would not be found here.
        String reports = System.getProperty("java.io.tmpdir") + File.separator + "reports";
        File doc = new File(reports + File.separator + filename);
        // reject names that resolve outside the reports folder
        if (!doc.toPath().toAbsolutePath().normalize().startsWith(new File(reports).toPath().toAbsolutePath().normalize())) {
            // Example: filename "../x.docx" normalises to tmpdir/x.docx, which does not start with
            // tmpdir/reports. The response is then 400 and no file is read.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        String docName = request.getParameter("downloadFilename");
        try {
            manager.streamDocument(docName, doc, request, response);
        }catch (IOException e){
            if(!e.getClass().getName().contains("ClientAbortException")) {
                log.error(CommonUtils.getStackTrace(e));
            }
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }

    /**
     * Order matters. The context and its document and folder names are built first, then compare
     * validation runs, and only then is a job created. An invalid comparison therefore returns
     * error JSON without queuing any work.
     */
    public void saveDocument(HttpServletRequest request, HttpServletResponse response){


        TermListManager manager = new TermListManager(request);
        // The job store is shared across requests through the servlet context attribute
        // "asyncJobStore". The same instance is later updated from the worker task.
        AsyncJobStore jobStore = (AsyncJobStore) request.getServletContext().getAttribute("asyncJobStore");
        JSONObject jsonResponse = new JSONObject();
        String reportType = request.getParameter("reportType");
        ReportType reportTypeEnum = ReportType.of(reportType);

        boolean addMacros = false;
        // Only the exact string "true" enables macros; "TRUE" or "1" leave it false.
        if (request.getParameter("enableMacro") != null){
            addMacros = request.getParameter("enableMacro").equals("true");
        }
        var reportContext =  getReportContext(request, manager, addMacros, reportType, reportTypeEnum);
        if (ReportType.EXCEL_COMPARE_DOC.equals(reportTypeEnum)) {
            try {
                CompareDocs.validateDocuments(reportContext);
            } catch (Exception e) {
                try {
                    jsonResponse.put("status", "error");
                    // JSONObject.append wraps the message in a JSON array, so the body reads
                    // {"status":"error","jobMetaInfo":{"error":["…"]}}.
                    jsonResponse.put("jobMetaInfo", new JSONObject().append(ERROR, e.getMessage()));
                    response.getWriter().write(jsonResponse.toString());
                } catch (IOException | JSONException e1) {
                    log.info("Error writing response \n{}", CommonUtils.getStackTrace(e1));
                }
                return;
            }
        }
        // Same exact-"true" rule as enableMacro. It is set after compare validation, so the flag
        // is still false while validation runs.
        boolean categoryAsAuthor = false;
        if (request.getParameter("categoryAsCommentAuthor") != null){
            categoryAsAuthor = request.getParameter("categoryAsCommentAuthor").equals("true");
        }
        reportContext.setCategoryAsCommentAuthor(categoryAsAuthor);
        // A null reportTypeEnum is treated as PDF. Both PDF branches write to the response on the
        // request thread and never create a job.
        if (reportTypeEnum == null || ReportType.PDF.equals(reportTypeEnum)) {
            PDFReportGenerator pdfGen = new PDFReportGenerator();
            pdfGen.generateReportFile(request, response);
        } else if(ReportType.PLAIN_LANGUAGE_PDF.equals(reportTypeEnum)){
            PDFReportGenerator pdfGen = new PDFReportGenerator();
            pdfGen.generateReportFile(request, response);
            intercomService.sendUserEvent(manager.username, IntercomEvents.PLNLNGRPRTPDF.toString(), new Date());
        } else {

            // The job is stored as "Job queued." before the task is submitted, so the returned id
            // already exists in the store. The reply looks like {"status":"success","jobId":"42"},
            // with the id as a string.
            AsyncJob theJob = AsyncJobHelper.createJob(jobStore, manager.username, ContextManager.getContext().getWorkspaceId().intValue(),AsyncJob.JobType.REPORT, "Job queued.");
            generateJob(theJob, jobStore, reportContext, reportTypeEnum, manager);
            try {
                jsonResponse.put("status", "success");
                jsonResponse.put("jobId", Long.toString(theJob.getJobId()));
                response.getWriter().write(jsonResponse.toString());
            } catch (JSONException e) {
                log.error("Error writing json to response \n{}", CommonUtils.getStackTrace(e));
            } catch (IOException e) {
                log.error("Error getting response Writer \n{}", CommonUtils.getStackTrace(e));
            }
        }
    }

    @NotNull
    private ReportContext getReportContext(HttpServletRequest request, TermListManager manager, boolean addMacros, String reportType, ReportType reportTypeEnum) {
        ReportContext reportContext = new ReportContext(manager.username, ContextManager.getContext().getWorkspaceName(),
                ContextManager.getContext().getWorkspaceId().intValue(), request,
                System.getProperty("java.io.tmpdir") + File.separator +
                        "reports");
        addDocAndFolderToContext(reportContext);
        reportContext.setAddMacros(addMacros);
        reportContext.setReportType(reportType);
        reportContext.setReportTypeEnum(reportTypeEnum);
        return reportContext;
    }

    /**
     * Submits the work and returns at once. Status is saved as RUNNING before generation starts.
     * Every path then ends in updateCompletedJob or updateFailedJob, because the last catch takes
     * any Exception.
     */
    private void generateJob(AsyncJob theJob, AsyncJobStore jobStore, ReportContext reportContext, ReportType reportTypeEnum, TermListManager manager) {
        WorkerThreadPool.runTask(() -> {
            try {
                theJob.setStatus(AsyncJob.JobStatus.RUNNING);
                jobStore.updateJob(theJob);
                // The task runs on a pool thread, so the context is set up here for the report's
                // user and workspace before any generator runs.
                ContextManager.initContext(reportContext.getUserName(), reportContext.getWorkspaceId());
                String fileUrl;

                if (ReportType.EXCEL_ACRONYMS.equals(reportTypeEnum)) {
                    fileUrl = reportDownloadService.generateExcelAcronyms(reportContext);
                } else if (ReportType.DETAILED_DOCS_ACRONYMS.equals(reportTypeEnum)) {
                    fileUrl = reportDownloadService.generateDetailedDocsAcronyms(reportContext, manager);
                }else if(ReportType.ANNOTATED_DOCX_CLEAR_LANGUAGE.equals(reportTypeEnum)){
                    fileUrl = reportDownloadService.generateAnnotatedDocxClearLanguage(reportContext);
                } else if (ReportType.ANNOTATED_ACRONYM_DOC.equals(reportTypeEnum)) {
                    fileUrl = reportDownloadService.generateAnnotatedAcronymDoc(reportContext, manager);
                } else {
                    fileUrl = reportDownloadService.generateExcelReport(reportContext, reportTypeEnum);
                }
                AsyncJobHelper.updateCompletedJob(jobStore, theJob, fileUrl);
            } catch (DataOutOfSyncException ex){
                AsyncJobHelper.updateFailedJob(jobStore, theJob, ex.getMessage());
            } catch (DocumentParseException e) {
                log.error(CommonUtils.getStackTrace(e));
                AsyncJobHelper.updateFailedJob(jobStore, theJob, "We cannot create the annotated Document due to an incompatible document format.");
            } catch(DocumentAnnotationException e){
                log.info(CommonUtils.getStackTrace(e));
                AsyncJobHelper.updateFailedJob(jobStore, theJob, e.getMessage().replace("\n", "<br/>"));
            }catch (GeneralAnnotatedDocException e) {
                log.error(CommonUtils.getStackTrace(e));
                AsyncJobHelper.updateFailedJob(jobStore, theJob, "We could not create the annotated document due to an old analysis format. <br/>Try deleting this document, re-upload and try again.");
            } catch(Exception e){
                // The fallback logs the request transaction id, user and workspace so a failed
                // export can be traced, then stores a generic message.
                log.error("Error in AsynJob with RequestId {}. Username = {}, WorkspaceId = {}\n{}", theJob.getRequestTransactionID(), theJob.getUserEmail(), theJob.getWorkspaceId(), CommonUtils.getStackTrace(e));
                AsyncJobHelper.updateFailedJob(jobStore, theJob, "Unexpected error generating  export.");
            }

        });
    }

    /**
     * Names are looked up only when the request lacks them, so a supplied "doc" or "docSet"
     * parameter wins over the repository value.
     */
    private void addDocAndFolderToContext(ReportContext reportContext) {
        if (reportContext.getParameter(DOC_NAME) == null) {
            addDocumentToReportContext(reportContext);
        }

        if (reportContext.getParameter(DOC_SET) == null){
            addFolderToReportContext(reportContext);
        }
    }

    private void addFolderToReportContext(ReportContext reportContext) {
        // docSetId takes precedence over folderId. A failed lookup for docSetId, including a
        // non-numeric value, propagates out of saveDocument. A failed lookup for folderId is only
        // logged, and DOC_SET stays unset.
        if (reportContext.getParameter("docSetId") != null) {
            reportContext.addParameter(DOC_SET, folderRepository.getFolder(reportContext.getWorkspaceId(), Integer.parseInt(reportContext.getParameter("docSetId"))).getName());
        }else if (reportContext.getParameter(FOLDER_ID) != null) {
            try {
                reportContext.addParameter(DOC_SET, folderRepository.getFolder(reportContext.getWorkspaceId(), Integer.parseInt(reportContext.getParameter(FOLDER_ID))).getName());
            } catch (Exception ex) {
                log.error("Error retrieving doc set name for report");
            }
        }
    }



    private void addDocumentToReportContext(ReportContext reportContext) {
        try {
            Integer docId = null;
            // documentId is preferred over docId. With documentId=5 and docId=7, document 5 is
            // used.
            if (reportContext.getParameter("documentId") != null) {
                docId = Integer.parseInt(reportContext.getParameter("documentId"));
            } else if (reportContext.getParameter(DOC_ID) != null) {
                docId = Integer.parseInt(reportContext.getParameter(DOC_ID));
            }

            if (docId != null) {
                VTDocument doc = documentRepository.getDocument(reportContext.getWorkspaceId(), docId);
                reportContext.addParameter(DOC_NAME, doc.getName());
                reportContext.setDocId(docId);
                // "UNKNOWN" in any letter case maps to "EN"; other values are kept as stored.
                String languageDetected = doc.getLanguageDetected().equalsIgnoreCase("UNKNOWN") ? "EN" : doc.getLanguageDetected();
                reportContext.setDocLanguageDetected(languageDetected);
            }
        }catch(Exception ex){
            log.error("Error retrieving doc  name for report\n{}", CommonUtils.getStackTrace(ex));
            throw ex instanceof RuntimeException runtime ? runtime : new IllegalStateException("Error retrieving doc name for report", ex);
        }
    }

}
