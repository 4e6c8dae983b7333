/*
 * Answers GET /acronyms with an acronym report for one document in the caller's workspace. The one
 * handler gets the workspace from the request context and loads the document. AcronymService then
 * builds an extractor, whose acronyms become table rows and summary counts, and a generate event
 * is logged before the report is returned. The workspace's inconsistent-form setting is read once
 * and passed to every step that takes it, so the list, the counts and the report agree.
 */
package com.calvitra.controller;

import com.calvitra.acronym.AcronymExtractor;
import com.calvitra.acronym.AcronymFigures;
import com.calvitra.acronym.AcronymTableRow;
import com.calvitra.acronym.dto.AcronymReport;
import com.calvitra.acronym.entity.Acronym;
import com.calvitra.acronym.service.AcronymService;
import com.calvitra.acronym.service.InconsistentFormSetting;
import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.report.TermListManager;
import com.calvitra.utils.FileTypeUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.xml.sax.SAXException;

@Controller
@RequestMapping("/acronyms")
public class AcronymController {

    private final AcronymService acronymService;
    private final DocumentRepository documentRepository;
    private final ContextManagerService contextManagerService;
    private final ActivityLogService activityLogService;
    private final InconsistentFormSetting inconsistentFormSetting;

    @Autowired
    public AcronymController(AcronymService acronymService, DocumentRepository documentRepository,
                                   ContextManagerService contextManagerService,
                                   ActivityLogService activityLogService,
                                   InconsistentFormSetting inconsistentFormSetting) {
        this.acronymService = acronymService;
        this.documentRepository = documentRepository;
        this.contextManagerService = contextManagerService;
        this.activityLogService = activityLogService;
        this.inconsistentFormSetting = inconsistentFormSetting;
    }

    /**
     * Both parameters are required; when one is missing, Spring rejects the request before this
     * runs. A checked exception thrown below goes to the controller advice: SQLException and
     * IOException have their own handlers, and the XML parser exceptions fall to its catch-all,
     * all ending as 500.
     */
    @GetMapping
    public ResponseEntity<AcronymReport> getAcronyms(@RequestParam Integer folderId, @RequestParam Integer documentId)
            throws SQLException, XMLStreamException, IOException, ParserConfigurationException, SAXException {

        // Read once here and used for both the document lookup and the setting, so both refer to
        // the same workspace.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // The document's name drives the icon, the two Word flags and the activity description.
        // The folder id plays no part in this lookup.
        VTDocument document = documentRepository.getDocument(workspaceId, documentId);

        // A new TermListManager is built for the current username on every request and handed to
        // the service with both ids.
        AcronymExtractor extractor = acronymService.getExtractor(folderId, documentId,
                new TermListManager(contextManagerService.getContext().getUsername()));

        // The workspace default, not a per-document value, decides whether inconsistent forms are
        // reported.
        boolean inconsistentEnabled = inconsistentFormSetting.forWorkspaceDefault(workspaceId);
        List<Acronym> acronyms = extractor.getAcronymsForReport(inconsistentEnabled);
        // The rows are built from this same list and extractor, so the table matches the counts
        // computed next.
        List<AcronymTableRow> acronymTableData = acronymService.getAcronymTableRows(acronyms, extractor);

        // Uses the same flag as the list above. When it is false, the inconsistent figure is not
        // put in the report.
        AcronymFigures figures = AcronymFigures.of(extractor, inconsistentEnabled);
        String iconClass = acronymService.getIconClass(document);

        // Runs only after extraction has succeeded, so any exception thrown above leaves no
        // activity entry.
        recordActivity(document.getName());

        // inconsistentCount is null rather than a number when the setting is off. Both Word flags
        // are decided from the file name alone.
        return ResponseEntity.ok(
                AcronymReport.builder()
                        .iconClass(iconClass)
                        .acronyms(acronymTableData)
                        .undefinedCount(figures.undefinedCount())
                        .multipleDefinitionsCount(figures.multipleDefinitionsCount())
                        .usedBeforeDefinitionCount(figures.usedBeforeDefinitionCount())
                        .validCount(figures.validCount())
                        .uniqueCount(figures.uniqueCount())
                        .percentValid(figures.percentValid())
                        .inconsistentCount(inconsistentEnabled ? figures.inconsistentCount() : null)
                        .docName(document.getName())
                        .folderId(folderId)
                        .documentId(documentId)
                        .isWordFile(FileTypeUtils.isWordFile(document.getName()))
                        .isDocxFile(FileTypeUtils.isWord07File(document.getName()))
                        .build()
        );
    }

    /**
     * Records the user, the workspace and the document name for the generate action. The user and
     * workspace are read again from the context rather than passed in.
     */
    private void recordActivity(String documentName) {
        activityLogService.record(ActivityEvent.builder()
                .actor(contextManagerService.getContext().getUsername())
                .workspace(contextManagerService.getContext().getWorkspaceId())
                .area(Area.VT_DOCS_LEGACY)
                .subArea(SubArea.ACRONYM)
                .action(ActionType.GENERATE)
                .describedAs(ActivityEventDescription.VT_DOCS_LEGACY_ACRONYM_GENERATE, documentName)
                .build());
    }

}
