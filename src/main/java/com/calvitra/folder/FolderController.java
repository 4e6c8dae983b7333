/*
 * Spring MVC controller under /folders that turns HTTP requests into calls on folder, document,
 * tree, download, activity and analysis-state services, and wraps each result in a ResponseEntity.
 * Most handlers only bind request parameters, convert a few of them, call a single service method
 * and return its value or an empty 200. Handlers that change folders or documents carry
 * @AdvisoryLock. The controller keeps no state of its own beyond the service references set in the
 * constructor. One handler, moveDocumentBeforeDocument, chains two service calls inside a single
 * transaction.
 */
package com.calvitra.folder;

import com.calvitra.activity.dto.ActivityReportColumn;
import com.calvitra.activity.dto.ActivityResponse;
import com.calvitra.activity.service.ActivityService;
import com.calvitra.aspect.AdvisoryLock;
import com.calvitra.common.enums.SortDirection;
import com.calvitra.common.exception.FolderException;
import com.calvitra.document.service.DocumentService;
import com.calvitra.dto.DocumentInfo;
import com.calvitra.dto.FolderInfo;
import com.calvitra.exception.CSVReportException;
import com.calvitra.folder.analysisstate.FolderAnalysisState;
import com.calvitra.folder.analysisstate.FolderAnalysisStateService;
import com.calvitra.folder.download.model.StreamFileResponse;
import com.calvitra.folder.download.service.FolderDownloadService;
import com.calvitra.folder.tree.FolderTreeService;
import com.calvitra.folder.tree.dto.folder.FolderNode;
import com.calvitra.report.TermListManager;
import com.calvitra.request.MoveDocumentRequest;
import com.calvitra.response.FolderResponse;
import com.calvitra.response.MoveDocumentResponse;
import com.calvitra.service.FolderService;
import com.calvitra.utils.CommonUtils;
import com.calvitra.utils.JsonParserUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.io.IOException;
import java.sql.SQLException;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.xml.sax.SAXException;

/**
 * The injected services are the only fields, so no data passes between requests at the controller
 * level.
 */
@Slf4j
@Controller
@RequestMapping("/folders")
public class FolderController {
    private final FolderService folderService;
    private final FolderDownloadService folderDownloadService;
    private final FolderTreeService folderTreeService;
    private final JsonParserUtil jsonParserUtil;
    private final ActivityService activityService;
    private final DocumentService documentService;
    private final FolderAnalysisStateService folderAnalysisStateService;

    /**
     * Constructor injection sets every final field exactly once, and the order of the assignments
     * has no effect.
     */
    public FolderController(
            FolderService folderService,
            FolderDownloadService folderDownloadService,
            FolderTreeService folderTreeService,
            JsonParserUtil jsonParserUtil,
            ActivityService activityService,
            DocumentService documentService,
            FolderAnalysisStateService folderAnalysisStateService
    ) {
        this.folderService = folderService;
        this.folderDownloadService = folderDownloadService;
        this.folderTreeService = folderTreeService;
        this.jsonParserUtil = jsonParserUtil;
        this.activityService = activityService;
        this.folderAnalysisStateService = folderAnalysisStateService;
        this.documentService = documentService;
    }

    /**
     * Create a folder with given name
     * @param folderName
     * @param parentFolderId
     * @return created folder
     * @throws FolderException, SQLException
     */
    @AdvisoryLock
    @PostMapping(value = "/create")
    public ResponseEntity<FolderResponse> create(@Valid @NotEmpty @RequestParam("folderName") String folderName,
                                                 @Valid @RequestParam(name = "parentFolderId", required = false) Integer parentFolderId) throws FolderException, SQLException {
        // When parentFolderId is absent it reaches createFolder as null, and the service decides
        // what a null parent means.
        return ResponseEntity.ok(folderService.createFolder(folderName, parentFolderId));
    }

    /**
     * Move a document's position in the folder, so that it becomes before/after another document.
     * @param moveDocumentRequest
     * @return list of move document response
     * @throws SQLException
     */
    @AdvisoryLock
    @PostMapping(value = "/moveDocumentPosition")
    public ResponseEntity<List<MoveDocumentResponse>> moveDocumentPosition(
            @RequestBody MoveDocumentRequest moveDocumentRequest) throws SQLException {
        // The request's four fields are passed straight through; per the Javadoc, isMoveBefore
        // picks whether the source lands before or after the destination document. The service's
        // list is returned unchanged.
        var moveDocumentResponses = folderService.moveDocumentPosition(
                moveDocumentRequest.getFolderId(),
                moveDocumentRequest.getSrcDocId(),
                moveDocumentRequest.getDestDocId(),
                moveDocumentRequest.isMoveBefore()
        );
        return ResponseEntity.ok(moveDocumentResponses);
    }

    /**
     * Download folder with given folderId
     * @param folderId
     * @return download result
     * @throws Exception
     */
    @AdvisoryLock
    @PostMapping(value = "/downloadFolder")
    @ResponseBody
    public ResponseEntity<String> downloadFolder(@RequestParam int folderId) throws Exception {
        // This shares its path with the GET handler below but is selected by POST. folderId is a
        // primitive int, so a missing or non-numeric value fails binding before the service is
        // called.
        return ResponseEntity.ok(folderDownloadService.downloadFolder(folderId));
    }

    /**
     * This method will stream the download of the folder whose name is given.
     * @param folderName
     * @return status
     * @throws IOException
     */
    @GetMapping("/downloadFolder")
    public ResponseEntity<String> downloadFolder(@RequestParam String folderName, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The same message is returned from both success branches below.
        String message = "Successfully downloaded folder";
        // StringUtils.isEmpty is true for both null and "", so either one gets a 400 without
        // touching the service.
        if (StringUtils.isEmpty(folderName)) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
        }
        // Stream the folder download to the response
        StreamFileResponse streamFileResponse = folderDownloadService.streamFile(folderName, request, response);
        // A null result is treated like isOk(). Either way the handler returns 200 with the
        // message.
        if (streamFileResponse == null || streamFileResponse.isOk()) {
            return ResponseEntity.status(HttpStatus.OK).body(message);
        }
        // FOLDER_NAME_INVALID maps to 400 and FILE_NOT_FOUND to 404. Any other error value goes to
        // the else branch, so the client gets 500 with no body.
        if (streamFileResponse.getError().equals(StreamFileResponse.Error.FOLDER_NAME_INVALID)) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
        }
        if (streamFileResponse.getError().equals(StreamFileResponse.Error.FILE_NOT_FOUND)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }
        else {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * This method will return Folder's list tree in JSON Format
     * @return ResponseEntity
     */
    @GetMapping(value = "/list", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> getFolderListTree(@RequestParam Map<String, String> requestParams) throws Exception {
        // If disableFolderIds is present, the unsplit value is passed as a one-element array;
        // "3,7" arrives as {"3,7"}, and any splitting is up to the tree service.
        List<FolderNode> folderTree ;
        if (requestParams.containsKey("disableFolderIds")) {
            String folderIdsACL = requestParams.get("disableFolderIds");
            folderTree = folderTreeService.getFolderListTree(new String[]{folderIdsACL});
        } else {
            folderTree = folderTreeService.getFolderListTree();
        }
        // The body is JSON built by jsonParserUtil, although the mapping declares text/html as the
        // produced type.
        return ResponseEntity.ok(jsonParserUtil.toJson(folderTree));
    }

    /**
     * This method will return the folder activity responses.
     * @param folderId
     * @return folderActivityResponse
     * @throws DatatypeConfigurationException
     * @throws SQLException
     */
    @GetMapping("/folderActivity")
    public ResponseEntity<List<ActivityResponse>> getFolderActivity(@RequestParam Integer folderId) throws DatatypeConfigurationException, SQLException, XPathExpressionException, IOException, ParserConfigurationException, SAXException {
        // The sort is fixed here: descending by event timestamp with an empty filter. The CSV
        // endpoint lets the caller choose all three.
        return ResponseEntity.ok(activityService.getFolderActivity(folderId, SortDirection.DESC,  ActivityReportColumn.EVENT_TIMESTAMP, ""));
    }

    /**
     * This method will write the folder activity csv report to the response
     * @param folderId
     * @param filter
     * @param column
     * @param order
     * @param timezone
     * @return ResponseEntity
     * @throws DatatypeConfigurationException
     * @throws SQLException
     */
    @GetMapping("/folderActivity/csv")
    public ResponseEntity<String> downloadFolderActivity(@RequestParam Integer folderId,
                                                         @RequestParam String filter,
                                                         @RequestParam String column,
                                                         @RequestParam String order,
                                                         @RequestParam String timezone,
                                                         HttpServletRequest request,
                                                         HttpServletResponse response) throws DatatypeConfigurationException, SQLException, XPathExpressionException, IOException, CSVReportException, ParserConfigurationException, SAXException {

        // Enum.valueOf matches constant names exactly and throws IllegalArgumentException
        // otherwise, so "DESC" binds. All three conversions happen before any data is fetched, so
        // a bad parameter fails before the report query runs.
        SortDirection sortOrder = SortDirection.valueOf(order);
        ActivityReportColumn sortColumn = ActivityReportColumn.from(column);
        // ZoneId.of accepts region IDs such as "Europe/Paris" or offsets such as "+01:00", and
        // throws DateTimeException for anything else.
        ZoneId zoneId = ZoneId.of(timezone);
        var filteredFolderActivityResponses = activityService.getFolderActivity(folderId, sortOrder, sortColumn, filter);
        // The service writes the CSV to the servlet response itself. The empty ResponseEntity only
        // supplies the status.
        activityService.downloadCsvReport(filteredFolderActivityResponses, zoneId, request, response);
        return ResponseEntity.ok().build();
    }

    /**
     * This method will return Folder's navigation tree in JSON Format
     * @return ResponseEntity
     */
    @AdvisoryLock
    @GetMapping(value = "/navigation", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> getFolderNavigationTree() throws SQLException {
        // This uses the same JSON serialisation and text/html declaration as the list endpoint,
        // but with the navigation variant of the tree.
        var folderTree = folderTreeService.getFolderNavigationTree();
        return ResponseEntity.ok(jsonParserUtil.toJson(folderTree));
    }

    /**
     * Spring prefers literal path segments over variables. So /folders/list, /navigation,
     * /reanalysing, /folderActivity and /downloadFolder reach their own handlers and are never
     * bound here as a folderId.
     */
    @GetMapping("/{folderId}")
    public ResponseEntity<FolderInfo> folderInfo(@PathVariable("folderId") Integer folderId) throws Exception {
        // Any exception from getFolderInfo propagates out of the handler unchanged.
        return ResponseEntity.ok(folderService.getFolderInfo(folderId));
    }

    /**
     * Because the literal segment wins, GET /folders/5/analysis-state goes to folderAnalysisState
     * rather than here with documentId "analysis-state".
     */
    @GetMapping("/{folderId}/{documentId}")
    public ResponseEntity<DocumentInfo> documentInfo(@PathVariable("folderId") Integer folderId, @PathVariable("documentId") Integer documentId) throws Exception {
        return ResponseEntity.ok(documentService.getDocumentInfo(folderId, documentId));
    }

    @GetMapping("/{folderId}/analysis-state")
    public ResponseEntity<FolderAnalysisState> folderAnalysisState(@PathVariable("folderId") Integer folderId) throws SQLException {
        // This returns the service's state object for the whole folder as-is.
        return ResponseEntity.ok(folderAnalysisStateService.folderState(folderId));
    }

    /**
     * This has three segments, so it cannot clash with the two-segment document info path.
     */
    @GetMapping("/{folderId}/{documentId}/analysis-state")
    public ResponseEntity<FolderAnalysisState> documentAnalysisState(@PathVariable("folderId") Integer folderId,
                                                                     @PathVariable("documentId") Integer documentId) throws SQLException {
        // The document's state uses the same FolderAnalysisState type as the folder-level
        // endpoint.
        return ResponseEntity.ok(folderAnalysisStateService.documentState(folderId, documentId));
    }

    /**
     * The method returns void because TermListManager writes the document to the servlet response
     * directly.
     */
    @GetMapping("/{folderId}/{documentId}/stream")
    public void streamDocument(@PathVariable("folderId") Integer folderId,
                                             @PathVariable("documentId") Integer documentId,
                                             HttpServletRequest request,
                                             HttpServletResponse response) {

        try {
            // A new TermListManager is built from each request, so no instance is shared between
            // calls.
            TermListManager termListManager = new TermListManager(request);
            // The argument order here is documentId then folderId, the reverse of the handler's
            // parameters.
            termListManager.streamDocument(documentId, folderId, request, response);
        } catch (Throwable th) {
            // ClientAbortException is thrown when the client closes the response stream early.
            // It is not reported as an error and is filtered out by name.
            if (!th.getClass().getName().contains("ClientAbortException")) {
                // Every other Throwable, including Errors, is caught and logged as one stack-trace
                // string instead of propagating.
                log.error(CommonUtils.getStackTrace(th));
            }
            // If the response is already committed when streaming fails, the servlet container
            // ignores this 204.
            response.setStatus(HttpStatus.NO_CONTENT.value());
        }
    }

    @AdvisoryLock
    @PostMapping("/{folderId}/reanalyse")
    public ResponseEntity<Void> reanalyse(@PathVariable("folderId") Integer folderId) throws SQLException {
        // The reanalysis request is handed to the document service, and the caller gets an empty
        // 200 after it returns.
        documentService.reanalyseFolder(folderId);
        return ResponseEntity.ok().build();
    }

    @GetMapping(path = "/reanalysing")
    public ResponseEntity<List<Object[]>> reanalysing() {
        // Each raw Object[] row is returned as produced, and its column layout is defined by the
        // document service.
        return ResponseEntity.ok(documentService.reanalysing());
    }

    @AdvisoryLock
    @PostMapping(value = "/{folderId}/move/{destFolderId}")
    public ResponseEntity<FolderInfo> moveFolder(@PathVariable("folderId") Integer folderId,
                                                       @PathVariable("destFolderId") Integer parentFolderId) throws Exception {
        // The move must happen before the read, so the returned FolderInfo reflects the folder
        // under its new parent.
        folderService.moveFolder(folderId, parentFolderId);
        return ResponseEntity.ok(folderService.getFolderInfo(folderId));
    }

    @AdvisoryLock
    @PostMapping(value = "/{folderId}/rename")
    public ResponseEntity<Void> rename(@PathVariable("folderId") Integer folderId, @RequestParam("folderName") String folderName) throws FolderException, SQLException {
        // Unlike create, folderName here carries no @NotEmpty constraint, so any value reaches the
        // service.
        folderService.renameFolder(folderId, folderName);
        return ResponseEntity.ok().build();
    }

    @AdvisoryLock
    @DeleteMapping(path = "/{folderId}")
    public ResponseEntity<Void> deleteFolder(@PathVariable("folderId") Integer folderId) throws SQLException {
        // An SQLException from the delete propagates; otherwise the caller gets an empty 200.
        folderService.deleteFolder(folderId);
        return ResponseEntity.ok().build();
    }

    @AdvisoryLock
    @DeleteMapping(path = "/{folderId}/{documentId}")
    public ResponseEntity<Void> removeDocument(@PathVariable("folderId") Integer folderId, @PathVariable("documentId") Integer documentId) throws SQLException {
        // The single ID is wrapped in a one-element list. A false status becomes a 404.
        var status = documentService.removeFromFolder(folderId, List.of(documentId));
        if (status) {
            return ResponseEntity.ok().build();
        }
        return ResponseEntity.notFound().build();
    }

    @AdvisoryLock
    @PostMapping(path="/{folderId}/removeDocuments")
    public ResponseEntity<Void> removeDocuments(@PathVariable("folderId") Integer folderId,
                                            @RequestBody List<Integer> documentIds) throws SQLException {
        // For the bulk form a false status is only logged, and the caller still gets 200 with no
        // sign of which IDs failed.
        var status = documentService.removeFromFolder(folderId, documentIds);
        if (!status) {
            log.warn("Could not remove some documents from folder " + folderId);
        }
        return ResponseEntity.ok().build();
    }

    @AdvisoryLock
    @PutMapping(value = "/{folderId}/move/{documentId}/to/{destFolderId}")
    public ResponseEntity<Void> moveDocument(@PathVariable("folderId") Integer folderId, @PathVariable("destFolderId") Integer destFolderId,
                                             @PathVariable("documentId") Integer documentId) throws SQLException {
        // Path variables bind by name, so the method's parameter order differing from the URL
        // order does not matter.
        documentService.moveMultipleDocuments(folderId, destFolderId, List.of(documentId));
        return ResponseEntity.ok().build();
    }

    @AdvisoryLock
    @PutMapping(value = "/{folderId}/before/{documentId}/move/{existingDocumentId}/from/{existingFolderId}")
    @Transactional(rollbackFor = SQLException.class)
    public ResponseEntity<Void> moveDocumentBeforeDocument(@PathVariable("folderId") Integer folderId,
                                                           @PathVariable("documentId") Integer documentId,
                                                           @PathVariable("existingDocumentId") Integer existingDocumentId,
                                                           @PathVariable("existingFolderId") Integer existingFolderId) throws SQLException {
        // SQLException is a checked exception, so rollbackFor is what makes a failure in either
        // step roll back both. The cross-folder move happens first, so existingDocumentId is in
        // folderId when its position is changed.
        if (!existingFolderId.equals(folderId)) {
            documentService.moveMultipleDocuments(existingFolderId, folderId, List.of(existingDocumentId));
        }
        // The existing document is the source and documentId the target, and true means before.
        // With folder 5 ordered A, B, C, PUT /folders/5/before/C/move/A/from/5 skips the move and
        // gives B, A, C.
        folderService.moveDocumentPosition(folderId, existingDocumentId, documentId, true);
        return ResponseEntity.ok().build();
    }

    @AdvisoryLock
    @PutMapping(value = "/{folderId}/to/{destFolderId}")
    public ResponseEntity<Void> moveDocuments(@PathVariable("folderId") Integer folderId, @PathVariable("destFolderId") Integer destFolderId, @RequestBody List<Integer> documentIds) throws SQLException {
        // Every ID in the body goes to a single service call, and no per-document result is
        // returned.
        documentService.moveMultipleDocuments(folderId, destFolderId, documentIds);
        return ResponseEntity.ok().build();
    }
}
