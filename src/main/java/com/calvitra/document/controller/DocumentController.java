/*
 * Serves HTTP endpoints under /document for zip bulk upload, a document's activity history as JSON
 * or CSV, and readability summaries and paragraph pages. Document-scoped handlers first call
 * validateAccess, which looks the document up in the current workspace, before they reach any
 * service. The readability handlers share one pattern. They read the threshold settings and,
 * unless all issues are requested, remove the long-word issue types from the mask. They then pass
 * the long and very long sentence cutoffs to the paragraph repository queries.
 */
package com.calvitra.document.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.calvitra.activity.dto.ActivityReportColumn;
import com.calvitra.activity.dto.ActivityResponse;
import com.calvitra.activity.service.ActivityService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.enums.SortDirection;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.document.repository.ParagraphRepository;
import com.calvitra.document.service.DocumentService;
import com.calvitra.documentstore.db.tables.records.ParagraphsRecord;
import com.calvitra.dto.ReadabilityParagraph;
import com.calvitra.dto.ReadabilitySummary;
import com.calvitra.enums.IssueType;
import com.calvitra.exception.CSVReportException;
import com.calvitra.readability.dto.IssueMask;
import com.calvitra.readability.service.ReadabilityService;
import com.calvitra.settings.dto.ReadabilityConfiguration;
import com.calvitra.settings.dto.ReadabilityThresholdSettings;
import com.calvitra.settings.repository.ReadabilityConfigurationRepository;
import com.calvitra.settings.service.DocumentReadabilityWhitelistService;
import com.calvitra.settings.service.ReadabilityThresholdService;
import com.calvitra.utils.SystemUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.xml.sax.SAXException;

@Controller
@RequestMapping("/document")
public class DocumentController {

    private final DocumentService documentService;
    private final ActivityService activityService;
    private final DocumentRepository documentRepository;
    private final ContextManagerService contextManagerService;
    private final ReadabilityThresholdService readabilityThresholdService;
    private final DocumentReadabilityWhitelistService documentReadabilityWhitelistService;
    private final ParagraphRepository paragraphRepository;
    private final ReadabilityService readabilityService;
    private final ReadabilityConfigurationRepository readabilityConfigurationRepository;

    /**
     * The returned document is discarded; the call matters only for whether getDocument throws for
     * this id in the caller's workspace, which aborts the handler before any other work.
     */
    private void validateAccess(int documentId) throws SQLException {
       documentRepository.getDocument(contextManagerService.getContext().getWorkspaceId(), documentId);
    }

    /**
     * The CommonDocumentService qualifier picks which DocumentService bean Spring injects when
     * more than one is available.
     */
    public DocumentController(@Qualifier("CommonDocumentService") DocumentService documentService, ActivityService activityService,
                              DocumentRepository documentRepository,
                              ContextManagerService contextManagerService,
                              ReadabilityThresholdService readabilityThresholdService,
                              DocumentReadabilityWhitelistService documentReadabilityWhitelistService,
                              ParagraphRepository paragraphRepository, ReadabilityService readabilityService,
                              ReadabilityConfigurationRepository readabilityConfigurationRepository) {
        this.documentService = documentService;
        this.activityService = activityService;
        this.documentRepository = documentRepository;
        this.contextManagerService = contextManagerService;
        this.readabilityThresholdService = readabilityThresholdService;
        this.documentReadabilityWhitelistService = documentReadabilityWhitelistService;
        this.paragraphRepository = paragraphRepository;
        this.readabilityService = readabilityService;
        this.readabilityConfigurationRepository = readabilityConfigurationRepository;

    }

    /**
     * Hands the uploaded zip and target folder to the document service and answers 200 with an
     * empty body once it returns; an IOException from the service propagates out of the handler.
     */
    @PostMapping("/bulkUpload")
    @ResponseBody
    public ResponseEntity<String> bulkUploadFromZip(@RequestParam("folderId") int folderId,
                                                    @RequestPart("importedZipFile") MultipartFile zipFile) throws IOException {
        documentService.bulkUploadFromZip(folderId, zipFile);
        return ResponseEntity.ok().build();
    }

    /**
     * Always sorts newest first by event timestamp with an empty filter string; folderId is passed
     * on as given.
     */
    @GetMapping("/documentActivity")
    public ResponseEntity<List<ActivityResponse>> documentActivity(
            @RequestParam int folderId, @RequestParam int documentId) throws DatatypeConfigurationException, SQLException, XPathExpressionException, IOException, ParserConfigurationException, SAXException {
        validateAccess(documentId);
        return ResponseEntity.ok(activityService.getDocumentActivity(folderId, documentId, SortDirection.DESC, ActivityReportColumn.EVENT_TIMESTAMP, ""));
    }

    @GetMapping("/documentActivity/csv")
    public ResponseEntity<String> downloadDocumentActivity(
            @RequestParam int folderId,
            @RequestParam int documentId,
            @RequestParam String filter,
            @RequestParam String column,
            @RequestParam String order,
            @RequestParam String timezone,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws DatatypeConfigurationException, SQLException, XPathExpressionException, IOException, ParserConfigurationException, SAXException, CSVReportException {
        validateAccess(documentId);
        // SortDirection.valueOf needs the exact constant name, and ZoneId.of needs a valid zone id
        // such as Europe/Dublin. Either one throws on bad input before any activity is loaded.
        SortDirection sortOrder = SortDirection.valueOf(order);
        ActivityReportColumn sortColumn = ActivityReportColumn.from(column);
        ZoneId zoneId = ZoneId.of(timezone);
        List<ActivityResponse> responses = activityService.getDocumentActivity(folderId, documentId, sortOrder, sortColumn, filter);
        // The service builds the CSV using the raw request and response; the handler itself then
        // returns an empty 200 entity.
        activityService.downloadCsvReport(responses, zoneId, request, response);
        return ResponseEntity.ok().build();
    }

    /**
     * folderId is unused; the summary holds only the threshold settings, with no whitelist hits or
     * issue count.
     */
    @GetMapping("/readability/summary/{folderId}")
    public ResponseEntity<ReadabilitySummary> folderReadabilitySummary(@PathVariable("folderId") int folderId) throws Exception {
        return ResponseEntity.ok(ReadabilitySummary.builder().thresholdSettings(readabilityThresholdService.getReadabilityThresholdSettings()).build());
    }

    @GetMapping("/readability/summary/{folderId}/{documentId}")
    public ResponseEntity<ReadabilitySummary> documentReadabilitySummary(
            @PathVariable("folderId") int folderId, @PathVariable("documentId") int documentId,
            @RequestParam(value = "issuesMask", required = false, defaultValue = "255") IssueMask issuesMask,
            @RequestParam(value = "allIssues", required = false, defaultValue = "false") boolean allIssues) throws Exception {
        validateAccess(documentId);
        // The settings are read once so that the returned thresholds and the cutoffs used for
        // counting always agree.
        ReadabilityThresholdSettings thresholdSettings = readabilityThresholdService.getReadabilityThresholdSettings();
        if (!allIssues) {
            // long-word issues are only reported when all issues are requested
            issuesMask.unset(IssueType.LONG_WORD_ISSUE);
            issuesMask.unset(IssueType.LONG_WORD_LIX_ISSUE);
        }
        // When allIssues is true the issue count is left null and only whitelist hits and
        // thresholds are returned. When it is false the count is taken with the reduced mask and
        // both sentence cutoffs.
        return ResponseEntity.ok(ReadabilitySummary.builder().thresholdSettings(thresholdSettings)
                .whitelistHits(documentReadabilityWhitelistService.getReadabilityWhitelistHits(documentId))
                .issuesCount(allIssues ? null :
                        paragraphRepository.countParagraphsPageWithIssueMasking(
                                documentId, issuesMask, thresholdSettings.getLongSentenceCutoff(), thresholdSettings.getVeryLongSentenceCutoff()))
                .build());
    }



    /**
     * Returns one page of paragraphs. With allIssues true, every paragraph is paged by offset and
     * pageSize. Otherwise only paragraphs matching the reduced mask are returned, also using
     * fromIndex and the sentence cutoffs. The defaults give offset 0, fromIndex 0, a page size of
     * 1024 and language EN.
     */
    @GetMapping("/readability/paragraphs/{documentId}")
    public ResponseEntity<List<ReadabilityParagraph>> paragraphs(
            @PathVariable("documentId") int documentId,
            @RequestParam(value = "issuesMask", required = false, defaultValue = "255") IssueMask issuesMask,
            @RequestParam(value = "allIssues", required = false, defaultValue = "false") boolean allIssues,
            @RequestParam(value = "offset", required = false, defaultValue = "0") int offset,
            @RequestParam(value = "fromIndex", required = false, defaultValue = "0") int fromIndex,
            @RequestParam(value = "pageSize", required = false, defaultValue = "1024") int pageSize,
            @RequestParam(value = "language", required = false, defaultValue = "EN") String language
    ) throws SQLException {
        validateAccess(documentId);
        ReadabilityThresholdSettings thresholdSettings = readabilityThresholdService.getReadabilityThresholdSettings();
        // The workspace configuration supplies the whitelist passed to every getIssues call below.
        ReadabilityConfiguration readabilityConfiguration =
                readabilityConfigurationRepository.getReadabilityConfiguration(contextManagerService.getContext().getWorkspaceId());
        // The locale is derived once from the language code and reused for every paragraph; the
        // raw language string is also passed to getIssues.
        Locale locale = SystemUtils.getLocale(language);
        final List<ParagraphsRecord> paragraphs;
        if (allIssues) {
            paragraphs = paragraphRepository.getParagraphsPage(documentId, offset, pageSize);
        } else {
            // long-word issues are only reported when all issues are requested
            issuesMask.unset(IssueType.LONG_WORD_ISSUE);
            issuesMask.unset(IssueType.LONG_WORD_LIX_ISSUE);
            paragraphs = paragraphRepository.getParagraphsPageWithIssueMasking(
                    documentId, offset, fromIndex, pageSize, issuesMask,
                    thresholdSettings.getLongSentenceCutoff(), thresholdSettings.getVeryLongSentenceCutoff());
        }
        // Each record is copied into a ReadabilityParagraph. Its issues come from getIssues
        // applied to the stored stats and a mask built from the record's own stored issue mask,
        // not the request mask.
        return ResponseEntity.ok(paragraphs.stream()
                .map(p -> {
                    try {
                        return ReadabilityParagraph.builder()
                                    .id(p.getId()).index(p.getIndex()).stats(p.getStats())
                                    .docId(p.getDocId())
                                    .tableId(p.getTableId()).tableRowIndex(p.getTableRowIndex())
                                    .tableCellIndex(p.getTableCellIndex())
                                    .wordCount(p.getWordCount())
                                    .issues(readabilityService.getIssues(language, locale, thresholdSettings,
                                            readabilityConfiguration.getWhitelist(),
                                            p.getStats(), new IssueMask(p.getIssueMask())))
                                    .build();
                    } catch (JsonProcessingException e) {
                        // JsonProcessingException is checked and cannot escape the lambda, so it
                        // is wrapped; one failing paragraph makes the whole request fail.
                        throw new RuntimeException(e);
                    }
                })
                .toList());
    }
}
