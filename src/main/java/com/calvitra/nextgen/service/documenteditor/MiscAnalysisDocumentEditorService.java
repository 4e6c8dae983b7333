/*
 * The misc analysis-scoped document editor: creates misc analysis documents from editor HTML and an optional
 * upload (refusing archived misc analysiss and duplicate titles), links each new document to its misc analysis
 * tagged RESEARCH, starts its analysis and records Intercom, activity-log and document-added
 * events. Edited content and add-in revisions are saved as new versions the same way, after the
 * same checks. Everything else (reading, locking, presence, export) is the shared logic of
 * DocumentEditorService, to which the getters below hand this editor's beans.
 */
package com.calvitra.nextgen.service.documenteditor;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.UserService;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.documenttemplate.service.DocumentTemplateService;
import com.calvitra.documenttemplate.service.TemplateDocxGeneratorService;
import com.calvitra.entity.Context;
import com.calvitra.entityassignment.EntityType;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.UpdateMiscAnalysisDocumentContentRequest;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.domain.enums.DocumentTypeEnum;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.exception.ArchivedEntityType;
import com.calvitra.nextgen.exception.DocumentLockedException;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.exception.EntityIsArchivedException;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisDocsRepository;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisRepository;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.service.DocumentEditingPresenceService;
import com.calvitra.nextgen.service.DocxCustomPropertyWriterService;
import com.calvitra.nextgen.service.NextGenDocumentTypesService;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.util.DocumentEditorUtil;
import com.calvitra.notification.documentadded.DocumentAddedNotifier;
import com.calvitra.proposaloutline.service.ExtractionReuseGate;
import com.calvitra.queue.notification.DocumentQueueNotificationService;
import com.calvitra.queue.repository.DocumentQueueRepository;
import com.calvitra.queue.service.DocumentQueueStatusService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Validates, stores and versions RESEARCH documents attached to a misc analysis, adding checks and
 * side effects on top of the shared DocumentEditorService. The write paths follow one order. They
 * read the request context and refuse an archived analysis. They then check the document's
 * ownership or the title, and hand cleaned HTML to a base-class save or versioning method.
 * Afterwards the stored row is re-read so startDocumentAnalysis can put a flow id on the returned
 * DocumentEditor, and only then are events recorded. The overridden hooks
 * associateDocumentToEntity and validateDocument hold the analysis link-table logic.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MiscAnalysisDocumentEditorService extends DocumentEditorService {

    /** The document type new documents get, and the only one title checks look at. */
    public static final List<String> DOCUMENT_TYPES = List.of(DocumentTypeEnum.RESEARCH.name());

    private final ContextManagerService contextManagerService;
    /**
     * Typed as the misc analysis lock service, but getDocumentLockService hands it to the base
     * class as a plain LockService.
     */
    private final MiscAnalysisDocumentEditorLockService documentEditorLockService;
    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final NextGenDocumentVersionRepository nextGenDocumentVersionRepository;
    /**
     * Holds the link between misc analyses and their documents. Title checks list an analysis's
     * documents from it, validateDocument looks up a document's analysis through it, and new
     * documents are linked through it.
     */
    private final MiscAnalysisDocsRepository miscAnalysisDocsRepository;
    /**
     * Tags documents with a type and filters document ids by type; only ids tagged RESEARCH take
     * part in duplicate-title checks.
     */
    private final NextGenDocumentTypesService nextGenDocumentTypesService;
    private final IntercomService intercomService;
    private final DocumentQueueRepository documentQueueRepository;
    private final DocumentQueueStatusService documentQueueStatusService;
    private final DocumentQueueNotificationService documentQueueNotificationService;
    private final DocxCustomPropertyWriterService docxCustomPropertyWriterService;
    private final DocumentEditingPresenceService documentEditingPresenceService;
    /**
     * Picks the UserService bean named CommonUserService when several candidates exist.
     */
    @Qualifier("CommonUserService")
    private final UserService userService;
    private final ActivityLogService activityLogService;
    private final ExtractionReuseGate extractionReuseGate;
    @Autowired
    @Lazy
    private DocumentEditorImageService documentEditorImageService;
    /**
     * Consulted only by assertNotArchived.
     */
    @Autowired
    private MiscAnalysisRepository miscAnalysisRepository;
    /**
     * Called once per created document; the update and revision paths here do not call it.
     */
    @Autowired
    private DocumentAddedNotifier documentAddedNotifier;
    /**
     * Neither template bean is used by this class's own methods; both reach the base class as lazy
     * proxies through their getters.
     */
    @Lazy
    @Autowired
    private DocumentTemplateService documentTemplateService;
    @Lazy
    @Autowired
    private TemplateDocxGeneratorService templateDocxGeneratorService;

    /**
     * Creates a misc analysis document titled {@code title} from editor HTML (the cleaned HTML is
     * stored) and, when given, the uploaded .docx bytes. The creating user is the context user.
     */
    @Override
    @Transactional(rollbackFor = SQLException.class)
    public DocumentEditor createUploadedDocument(final int workspaceId, final int entityId, final String title,
                                                 final String html, final byte[] bytes,
                                                 final DocumentEditorSourceEnum source)
            throws IOException, SQLException, Docx4JException {
        // Read once, so the same username is used for saving, the analysis start, Intercom, the
        // activity log and the notifier. The method runs in one transaction that Spring rolls back
        // on unchecked exceptions and, through rollbackFor, also on SQLException.
        final Context ctx = getContext();
        // The archive and title checks run before anything is written, so a refused request stores
        // no document.
        assertNotArchived(workspaceId, entityId);
        final String validatedTitle = validateTitle(workspaceId, entityId, title);
        // A null html becomes an empty string first, so cleanXhtml is never handed null on this
        // path.
        final String cleanedHtml = DocumentEditorUtil.cleanXhtml(html == null ? "" : html);
        // The size counts UTF-8 bytes of the cleaned HTML, not characters: "<p>é</p>" has 8
        // characters but is 9 bytes, since é takes two.
        final long fileSize = cleanedHtml.getBytes(StandardCharsets.UTF_8).length;
        // The checksum is taken over the same cleaned text that is stored, so it matches the saved
        // content rather than the raw input.
        final String checksum = DocumentEditorUtil.sha256Hex(cleanedHtml);
        // A null source is recorded as VT_EDITOR; an explicit source passes through unchanged.
        final DocumentEditorSourceEnum resolvedSource = source != null ? source : DocumentEditorSourceEnum.VT_EDITOR;
        // saveDocument is the base-class write. It receives the validated title, the cleaned HTML,
        // the uploaded bytes when given, and the derived size and checksum.
        final DocumentEditor documentEditor = saveDocument(workspaceId, ctx.getUsername(), validatedTitle, cleanedHtml,
                bytes, fileSize, checksum, entityId, resolvedSource);
        // The stored row is re-read by the new id because startDocumentAnalysis takes a
        // NextgenDocument, not the DocumentEditor returned by the save.
        final NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentEditor.getId());
        // The flow id returned by the analysis start is copied onto the DocumentEditor so the
        // caller receives it.
        documentEditor.setFlowId(startDocumentAnalysis(ctx.getUsername(), workspaceId, nextgenDocument, entityId,
                EntityTypeEnum.MISC_ANALYSIS, cleanedHtml, resolvedSource));
        intercomService.sendUserEvent(ctx.getUsername(), IntercomEvents.ADD_DOC_MISC_ANALYSIS.toString(), new Date());
        // Records a CREATE under MISC_ANALYSIS and DOCUMENT_EDITING, described with the validated
        // title, with the new document as the entity and the analysis as the owner.
        activityLogService.record(ActivityEvent.builder()
                .actor(ctx.getUsername())
                .workspace(workspaceId)
                .area(Area.MISC_ANALYSIS)
                .subArea(SubArea.DOCUMENT_EDITING)
                .action(ActionType.CREATE)
                .describedAs(ActivityEventDescription.MISC_ANALYSIS_DOCUMENT_EDITING_CREATE, validatedTitle)
                .entity(ActivityEntityType.DOCUMENT, documentEditor.getId())
                .owner(ActivityEntityType.MISC_ANALYSIS, entityId)
                .build());
        // Reports a count of 1 together with the single new document id.
        documentAddedNotifier.notifyDocumentsAddedBy(workspaceId, EntityType.MISC_ANALYSIS, entityId,
                ctx.getUsername(), 1, documentEditor.getId());
        return documentEditor;
    }

    /**
     * Passes when findById returns nothing or finds an analysis whose archivedAt is null. It
     * throws EntityIsArchivedException only for a found analysis that has a non-null archivedAt.
     */
    private void assertNotArchived(final int workspaceId, final int miscAnalysisId) {
        miscAnalysisRepository.findById(workspaceId, miscAnalysisId)
                .filter(analysis -> analysis.getArchivedAt() != null)
                .ifPresent(analysis -> {
                    throw new EntityIsArchivedException(ArchivedEntityType.MISC_ANALYSIS, miscAnalysisId);
                });
    }

    /**
     * Creation form: no document is excluded, so every RESEARCH document of the analysis is
     * compared.
     */
    private String validateTitle(final int workspaceId, final int entityId, final String title) {
        return validateTitle(workspaceId, entityId, title, null);
    }

    private String validateTitle(final int workspaceId, final int entityId, final String title,
                                 final Integer excludeDocumentId) {
        // validateTitleCommon yields the trimmed title, which is both checked and returned.
        final String trimmedTitle = validateTitleCommon(title);
        // The comparison set is narrowed in two steps: all documents linked to the analysis, then
        // only those tagged RESEARCH. For example, linked ids [3, 5, 8] with only 5 tagged
        // RESEARCH leave [5].
        final List<Integer> documentIds = miscAnalysisDocsRepository.findDocumentIdsByAnalysisId(workspaceId, entityId);
        final List<Integer> editorIds = nextGenDocumentTypesService.findNextGenDocIdsByType(DOCUMENT_TYPES, documentIds);
        // excludeDocumentId is null on create and the edited document's id on update; it is passed
        // through to hasDuplicateTitle unchanged.
        if (hasDuplicateTitle(entityId, editorIds, trimmedTitle, excludeDocumentId)) {
            // The error is unchecked, so callers need not declare it; the message carries the
            // trimmed title.
            throw new IllegalArgumentException("A document with the title '" + trimmedTitle + "' already exists");
        }
        return trimmedTitle;
    }

    @Override
    protected void associateDocumentToEntity(final int workspaceId, final int entityId, final int newDocumentId) {
        // The RESEARCH tag written here is what later title checks filter on through
        // DOCUMENT_TYPES.
        miscAnalysisDocsRepository.linkDocument(entityId, newDocumentId);
        nextGenDocumentTypesService.createSaveNewNextgenDocumentTypes(newDocumentId, DocumentTypeEnum.RESEARCH.name());
    }

    @Override
    protected NextgenDocument validateDocument(final int workspaceId, final int entityId, final int documentId)
            throws DocumentNotFoundException {
        // A document with no analysis link and one linked to another analysis both end here with
        // the same exception. For example, document 42 linked to analysis 7 and checked against
        // analysis 9: the map yields false, so this throws.
        if (!miscAnalysisDocsRepository.findMiscAnalysisIdByDocumentId(workspaceId, documentId).map(id -> id == entityId).orElse(false)) {
            throw new DocumentNotFoundException("Document not found for misc analysis: " + entityId + ", document: " + documentId);
        }
        // Ownership has passed at this point, but a missing document row still ends in
        // DocumentNotFoundException.
        return nextgenDocumentRepository.findById(documentId)
                .orElseThrow(() -> new DocumentNotFoundException("Document not found: " + documentId));
    }

    /**
     * Saves edited content of a misc analysis document as its next version (refusing archived
     * misc analyses, documents of another misc analysis and a title another of its documents has),
     * then starts the analysis of the new content.
     */
    @Transactional(rollbackFor = SQLException.class)
    public DocumentEditor updateDocumentContent(final UpdateMiscAnalysisDocumentContentRequest request)
            throws SQLException, DocumentLockedException, IOException, Docx4JException, DocumentNotFoundException {
        // The analysis id comes from the request body, while the workspace comes from the context.
        final int miscAnalysisId = request.getMiscAnalysisId();
        final Context ctx = getContext();
        assertNotArchived(ctx.getWorkspaceId(), miscAnalysisId);
        // This two-argument call is not the three-argument override above but an overload from
        // DocumentEditorService; its return value is dropped.
        validateDocument(miscAnalysisId, request.getDocumentId());
        // The document's own id is passed as excludeDocumentId for the title comparison.
        final String title = validateTitle(ctx.getWorkspaceId(), miscAnalysisId, request.getTitle(), request.getDocumentId());
        // Content is cleaned before the base class versions it; the request's version comment and
        // basedOnVersionId go along unchanged.
        final DocumentEditor documentEditor = updateDocumentContentCommon(request.getDocumentId(), title,
                DocumentEditorUtil.cleanXhtml(request.getContent()), request.getVersionComment(),
                request.getBasedOnVersionId());
        final NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentEditor.getId());
        // The analysis starts from request.getContent() as sent, not from the cleaned text that
        // was stored, and it uses the overload that takes no source.
        documentEditor.setFlowId(startDocumentAnalysis(ctx.getUsername(), ctx.getWorkspaceId(), nextgenDocument,
                miscAnalysisId, EntityTypeEnum.MISC_ANALYSIS, request.getContent()));
        // Records an UPDATE with the same area, sub-area and owner as creation; this path sends no
        // Intercom event.
        activityLogService.record(ActivityEvent.builder()
                .actor(ctx.getUsername())
                .workspace(ctx.getWorkspaceId())
                .area(Area.MISC_ANALYSIS)
                .subArea(SubArea.DOCUMENT_EDITING)
                .action(ActionType.UPDATE)
                .describedAs(ActivityEventDescription.MISC_ANALYSIS_DOCUMENT_EDITING_UPDATE, title)
                .entity(ActivityEntityType.DOCUMENT, documentEditor.getId())
                .owner(ActivityEntityType.MISC_ANALYSIS, miscAnalysisId)
                .build());
        return documentEditor;
    }

    /**
     * Saves a .docx revision sent by the add-in (converted to {@code html}) as the next version
     * of a misc analysis document, keeping its title; the source defaults to ADDIN and
     * {@code versionId} names the version the revision was based on.
     */
    @Transactional(rollbackFor = SQLException.class)
    public DocumentEditor uploadDocumentRevision(final int workspaceId, final int miscAnalysisId, final int documentId,
                                                 final String html, final DocumentEditorSourceEnum source,
                                                 final String versionId)
            throws SQLException, DocumentLockedException, IOException, Docx4JException, DocumentNotFoundException {
        // The workspace comes from the caller on this path, so access to it is checked before any
        // read.
        assertAccessibleWorkspace(workspaceId);
        final String username = getContext().getUsername();
        assertNotArchived(workspaceId, miscAnalysisId);
        // Here the three-argument override is used, and the row it returns supplies the existing
        // title.
        final NextgenDocument existing = validateDocument(workspaceId, miscAnalysisId, documentId);
        final DocumentEditorSourceEnum resolvedSource = source != null ? source : DocumentEditorSourceEnum.ADDIN;
        // The title is the existing name passed through validateTitleCommon, with no duplicate
        // check. The version comment is empty, and versionId names the version the revision was
        // based on.
        final DocumentEditor documentEditor = updateDocumentContentCommon(workspaceId, documentId,
                validateTitleCommon(existing.getName()), DocumentEditorUtil.cleanXhtml(html), "", resolvedSource, versionId);
        final NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentEditor.getId());
        // The analysis receives the raw html, not the cleaned copy that was versioned.
        documentEditor.setFlowId(startDocumentAnalysis(username, workspaceId, nextgenDocument, miscAnalysisId,
                EntityTypeEnum.MISC_ANALYSIS, html, resolvedSource));
        // Sends the same ADD_DOC event as creation; a revision gets no activity-log entry and no
        // document-added notice.
        intercomService.sendUserEvent(username, IntercomEvents.ADD_DOC_MISC_ANALYSIS.toString(), new Date());
        return documentEditor;
    }

    @Override
    protected ContextManagerService getContextManagerService() {
        return contextManagerService;
    }

    @Override
    protected UserService getUserService() {
        return userService;
    }

    /**
     * Hands out the misc analysis lock service, so the shared locking code locks through it.
     */
    @Override
    protected LockService getDocumentLockService() {
        return documentEditorLockService;
    }

    @Override
    protected NextgenDocumentRepository getNextgenDocumentRepository() {
        return nextgenDocumentRepository;
    }

    @Override
    protected NextGenDocumentVersionRepository getNextGenDocumentVersionRepository() {
        return nextGenDocumentVersionRepository;
    }

    @Override
    protected DocumentQueueRepository getDocumentQueueRepository() {
        return documentQueueRepository;
    }

    @Override
    protected DocumentQueueStatusService getDocumentQueueStatusService() {
        return documentQueueStatusService;
    }

    @Override
    protected DocumentQueueNotificationService getDocumentQueueNotificationService() {
        return documentQueueNotificationService;
    }

    /**
     * Returns the lazy proxy, which resolves the image service when the base class first uses it.
     */
    @Override
    protected DocumentEditorImageService getDocumentEditorImageService() {
        return documentEditorImageService;
    }

    @Override
    protected ActivityLogService getActivityLogService() {
        return activityLogService;
    }

    @Override
    protected DocxCustomPropertyWriterService getDocxCustomPropertyWriterService() {
        return docxCustomPropertyWriterService;
    }

    @Override
    protected DocumentEditingPresenceService getDocumentEditingPresenceService() {
        return documentEditingPresenceService;
    }

    /**
     * The same value the write paths here pass explicitly to startDocumentAnalysis.
     */
    @Override
    protected EntityTypeEnum getEntityType() {
        return EntityTypeEnum.MISC_ANALYSIS;
    }

    @Override
    protected DocumentTemplateService getDocumentTemplateService() {
        return documentTemplateService;
    }

    @Override
    protected TemplateDocxGeneratorService getTemplateDocxGeneratorService() {
        return templateDocxGeneratorService;
    }

    /**
     * Not used by this class's own methods; the base class reaches it only through this getter.
     */
    @Override
    protected ExtractionReuseGate getExtractionReuseGate() {
        return extractionReuseGate;
    }
}
