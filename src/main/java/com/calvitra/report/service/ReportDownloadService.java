/*
 * Builds downloadable acronym, clear-language and Excel reports from a ReportContext, and returns
 * a relative "/report?filename=…&downloadFilename=…" URL for each one. Annotated Word files are
 * produced as separate files and then moved by createResponse into the context's reports folder.
 * ReportService.getDocument later reads them from that folder. After a report is produced, each
 * public method sends a user event. Annotated documents and the plain-language Excel report also
 * get an activity-log entry. Failures are logged and mostly rethrown as
 * GeneralAnnotatedDocException, which the async job runner in ReportService turns into user-facing
 * messages.
 */
package com.calvitra.report.service;

import com.calvitra.acronym.service.AcronymServiceImpl;
import com.calvitra.acronym.service.InconsistentFormSetting;
import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.docx.AbstractAcronymWordReport;
import com.calvitra.docx.Config;
import com.calvitra.docx.exception.DocumentAnnotationException;
import com.calvitra.docx.exception.GeneralAnnotatedDocException;
import com.calvitra.docx.exception.WordReportException;
import com.calvitra.docx.impl.DocxUtils;
import com.calvitra.docx.impl.SplitDetailedAcronymWordReport;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.report.ReportType;
import com.calvitra.report.TermListManager;
import com.calvitra.report.excel.controller.ExcelReportController;
import com.calvitra.report.excel.factory.ExcelReportFactory;
import com.calvitra.report.excel.impl.ExcelReport;
import com.calvitra.report.excel.impl.acronym.AcronymExcelReport;
import com.calvitra.report.excel.model.dto.context.ReportContext;
import com.calvitra.report.helper.ReportHelper;
import com.calvitra.utils.FileSystemUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ReportDownloadService {

    /**
     * Parameter holding the numeric folder id. It is parsed with Integer.parseInt, so a missing or
     * non-numeric value throws NumberFormatException before any file lookup starts.
     */
    private static final String FOLDER_ID = "folderId";
    /**
     * Parameter whose value is the document's display name, used both in the download name and in
     * the activity description.
     */
    private static final String DOC_NAME = "doc";
    private final ExcelReportController excelReportController;
    private final AcronymServiceImpl acronymService;
    private final DocumentRepository documentRepository;
    private final AcronymExcelReport acronymExcelReport;
    private final IntercomService intercomService;
    private final ActivityLogService activityLogService;
    private final InconsistentFormSetting inconsistentFormSetting;

    public ReportDownloadService(ExcelReportController excelReportController,
                                 AcronymServiceImpl acronymService,
                                 DocumentRepository documentRepository,
                                 AcronymExcelReport acronymExcelReport,
                                 IntercomService intercomService,
                                 ActivityLogService activityLogService,
                                 InconsistentFormSetting inconsistentFormSetting) {
        this.excelReportController = excelReportController;
        this.acronymService = acronymService;
        this.documentRepository = documentRepository;
        this.acronymExcelReport = acronymExcelReport;
        this.intercomService = intercomService;
        this.activityLogService = activityLogService;
        this.inconsistentFormSetting = inconsistentFormSetting;
    }

    /**
     * The inconsistent-form flag comes from the workspace default, not from the request. The user
     * event is sent only after a URL is obtained, so a failed generation sends nothing.
     */
    public String generateExcelAcronyms(ReportContext reportContext) {
        var fileUrl = acronymExcelReport.generateAcronymExcelFile(reportContext,  inconsistentEnabled(reportContext));
        intercomService.sendUserEvent(reportContext.getUserName(), IntercomEvents.ACRNYMSRPRT.toString(), new Date());
        return fileUrl;

    }

    public String generateDetailedDocsAcronyms(ReportContext reportContext, TermListManager termListManager) throws WordReportException, URISyntaxException {
        // A fresh Config is built on every call, so no table or file-name settings are shared
        // between concurrent report jobs.
        var config = Config.builder().table()
                .titles(Arrays.asList("Acronym", "Definition", "Status", "Location", "1st Occurrence", "#"))
                .splitAt(600)
                .canRepeat(true)
                .and()
                .header()
                .and()
                .downloadFileNamePattern("%s Acronym Report.docx")
                .build();

        AbstractAcronymWordReport reportService = new SplitDetailedAcronymWordReport(reportContext, termListManager, documentRepository, config, inconsistentEnabled(reportContext));
        // The generator's own result becomes the file URL directly, without going through
        // createResponse like the annotated paths do.
        var fileUrl = reportService.generate().toString();
        intercomService.sendUserEvent(reportContext.getUserName(), IntercomEvents.ACRNYMSRPRTDOC.toString(), new Date());
        return fileUrl;
    }

    /**
     * Example: with doc parameter "Plan.docx" the download name is "VT Annotated - Plan.docx". If
     * the parameter is absent, string concatenation yields "VT Annotated - null", and
     * recordActivity then skips the description and metadata.
     */
    public String generateAnnotatedDocxClearLanguage(ReportContext reportContext) throws Exception {
        var annotatedDocx = DocxUtils.createDocxWithClearLanguageComments(reportContext);
        var docName = reportContext.getParameter(DOC_NAME);
        var fileUrl = createResponse(reportContext, "VT Annotated - " + docName, annotatedDocx);
        intercomService.sendUserEvent(reportContext.getUserName(), ReportHelper.createIntercomExportEvent(ReportType.ANNOTATED_DOCX_CLEAR_LANGUAGE), new Date());
        recordActivity(reportContext, SubArea.ANNOTATED_DOC, docName);
        return fileUrl;
    }

    public String generateAnnotatedAcronymDoc(ReportContext reportContext, TermListManager termListManager) throws GeneralAnnotatedDocException {
        String fileUrl = "";
        // The document record is fetched first, so a repository failure stops the report before
        // any file is touched.
        VTDocument vtDocument = getVTDocument(reportContext.getWorkspaceId(), reportContext.getDocId());
        // getDocumentFile returns null when FileSystemUtils.proxy throws NumberFormatException,
        // and that null is still passed on to the annotation step.
        var docFile = getDocumentFile(Integer.parseInt(reportContext.getParameter(FOLDER_ID)), reportContext.getDocId());
        var annotatedDocx = getAnnotatedDocFile(reportContext, vtDocument, docFile, termListManager);
        try {
            // Example: a stored name "Plan.pdf" gives the download name "Plan Annotated
            // Document.docx". If the move throws IOException, it is logged, no activity is
            // recorded, and GeneralAnnotatedDocException is thrown to the job runner.
            fileUrl = createResponse(reportContext, FilenameUtils.removeExtension(vtDocument.getName()) + " Annotated Document.docx", annotatedDocx);
            recordActivity(reportContext, SubArea.ANNOTATED_DOC, vtDocument.getName());
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new GeneralAnnotatedDocException();
        }
        return fileUrl;
    }

    /**
     * Looked up again on every call, and every acronym generator receives this workspace-wide
     * value.
     */
    private boolean inconsistentEnabled(ReportContext reportContext) {
        return inconsistentFormSetting.forWorkspaceDefault(reportContext.getWorkspaceId());
    }

    /**
     * Only ANNOTATED_DOC switches the description. Any other sub-area gets the readability-Excel
     * description, whose format string takes the document name as its single argument.
     */
    private void recordActivity(ReportContext reportContext, SubArea subArea, String docName) {
        var eventDescription = ActivityEventDescription.VT_DOCS_LEGACY_READABILITY_EXCEL_GENERATE;
        if (subArea == SubArea.ANNOTATED_DOC) {
            eventDescription = ActivityEventDescription.VT_DOCS_LEGACY_ANNOTATED_DOC_GENERATE;
        }
        var eventBuilder = ActivityEvent.builder()
                .actor(reportContext.getUserName())
                .workspace(reportContext.getWorkspaceId())
                .area(Area.VT_DOCS_LEGACY)
                .subArea(subArea)
                .action(ActionType.GENERATE);
        // The description and metadata are added only when the name is known. Map.of rejects null
        // values with NullPointerException, so this check also keeps the build from failing.
        if (docName != null) {
            eventBuilder
                    .description(String.format(eventDescription.description(), docName))
                    .metadata(Map.of("name", docName));
        }
        activityLogService.record(eventBuilder.build());
    }

    /**
     * Any exception from the controller, checked or unchecked, is logged and replaced by
     * GeneralAnnotatedDocException. The job therefore fails with the annotated-document message
     * even for Excel reports.
     */
    public String generateExcelReport(ReportContext reportContext, ReportType reportTypeEnum) throws GeneralAnnotatedDocException {
        ExcelReport excelReport = ExcelReportFactory.createExcelReport(reportTypeEnum);
        excelReport.setReportContext(reportContext);
        String fileUrl;
        try {
            fileUrl = excelReportController.generateReport(excelReport);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new GeneralAnnotatedDocException();
        }
        intercomService.sendUserEvent(reportContext.getUserName(), ReportHelper.createIntercomExportEvent(reportTypeEnum), new Date());
        // Only the plain-language Excel report is written to the activity log. Other Excel types
        // only send the user event.
        if ((ReportType.PLAIN_LANGUAGE_EXCEL).equals(reportTypeEnum)) {
            recordActivity(reportContext, SubArea.READABILITY_EXCEL, reportContext.getParameter(DOC_NAME));
        }
        return fileUrl;
    }


    /**
     * mkdir creates only the last folder level. The file is moved, not copied, so it no longer
     * exists at its old path, and REPLACE_EXISTING overwrites a same-named file. The stored file
     * name is sent unencoded, while the user-facing name is UTF-8 URL-encoded, e.g. "A B.docx"
     * becomes "A+B.docx".
     */
    private String createResponse(ReportContext reportContext, String downloadFilename, File annotatedDocx) throws IOException {
        String reports = reportContext.getReportsPath();
        if (!new File(reports).exists()) {
            new File(reports).mkdir();
        }
        Files.move(annotatedDocx.toPath(), new File(reports + File.separator + annotatedDocx.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return "/report?filename=" + annotatedDocx.getName() + "&downloadFilename=" + URLEncoder.encode(downloadFilename, StandardCharsets.UTF_8);
    }

    /**
     * DocumentAnnotationException is caught before the generic Exception. Its message is therefore
     * carried into a new exception that ReportService shows to the user. Every other failure
     * collapses into GeneralAnnotatedDocException.
     */
    private File getAnnotatedDocFile(ReportContext reportContext, VTDocument vtDocument, File docFile, TermListManager manager) throws GeneralAnnotatedDocException {
        try {
            var annotatedDocx = DocxUtils.createDocxWithAnnotationsForAcronyms(reportContext, vtDocument, docFile, acronymService,
                    manager, inconsistentEnabled(reportContext));
            return annotatedDocx;
        } catch (DocumentAnnotationException e) {
            log.error(e.getMessage(), e);
            throw new DocumentAnnotationException(e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new GeneralAnnotatedDocException();
        }
    }

    /**
     * Returns null instead of throwing only when proxy raises NumberFormatException; any other
     * exception propagates to the caller.
     */
    @Nullable
    private static File getDocumentFile(int folderId, int docId) {
        File docFile = null;
        try {
            docFile = FileSystemUtils.proxy(folderId, docId);
        } catch (NumberFormatException e) {
            log.error(e.getMessage(), e);
        }
        return docFile;
    }


    /**
     * Any repository failure, including runtime ones, is logged and rethrown as
     * GeneralAnnotatedDocException, which the job runner maps to its annotated-document message.
     */
    private VTDocument getVTDocument(int workspaceId, int documentId) throws GeneralAnnotatedDocException {

        try {
            VTDocument vtDocument = documentRepository.getDocument(workspaceId, documentId);
            return vtDocument;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new GeneralAnnotatedDocException();
        }

    }
}
