/*
 * The proposal-scoped document editor: creates proposal documents from editor HTML and an optional
 * upload (refusing archived proposals and duplicate titles), links each new document to its proposal
 * tagged PROPOSAL_WRITING, starts its analysis and records Intercom, activity-log and document-added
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
import com.calvitra.nextgen.domain.UpdateProposalDocumentContentRequest;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.domain.enums.DocumentTypeEnum;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.exception.DocumentLockedException;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.ProposalDocsRepository;
import com.calvitra.nextgen.service.DocumentEditingPresenceService;
import com.calvitra.nextgen.service.DocxCustomPropertyWriterService;
import com.calvitra.nextgen.service.NextGenDocumentTypesService;
import com.calvitra.nextgen.service.ProposalService;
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

@Slf4j
@Service
@RequiredArgsConstructor
public class ProposalDocumentEditorService extends DocumentEditorService {

    /** The document type new documents get, and the only one title checks look at. */
    public static final List<String> DOCUMENT_TYPES = List.of(DocumentTypeEnum.PROPOSAL_WRITING.name());

    /**
     * Returned by getContextManagerService for the base class; this class reads the request
     * context through the inherited getContext().
     */
    private final ContextManagerService contextManagerService;
    /**
     * The proposal-specific lock service, exposed to the base class as its LockService through
     * getDocumentLockService.
     */
    private final ProposalDocumentEditorLockService documentEditorLockService;
    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final NextGenDocumentVersionRepository nextGenDocumentVersionRepository;
    private final ProposalDocsRepository proposalDocsRepository;
    private final NextGenDocumentTypesService nextGenDocumentTypesService;
    private final IntercomService intercomService;
    private final DocumentQueueRepository documentQueueRepository;
    private final DocumentQueueStatusService documentQueueStatusService;
    private final DocumentQueueNotificationService documentQueueNotificationService;
    private final DocxCustomPropertyWriterService docxCustomPropertyWriterService;
    private final DocumentEditingPresenceService documentEditingPresenceService;
    @Qualifier("CommonUserService")
    private final UserService userService;
    private final ActivityLogService activityLogService;
    /**
     * Not used directly here; it reaches the base class only through getExtractionReuseGate.
     */
    private final ExtractionReuseGate extractionReuseGate;
    @Autowired
    @Lazy
    private DocumentEditorImageService documentEditorImageService;
    @Autowired
    @Lazy
    private ProposalService proposalService;
    /**
     * Told once per created document; content updates and add-in revisions do not notify it.
     */
    @Autowired
    private DocumentAddedNotifier documentAddedNotifier;
    @Lazy
    @Autowired
    private DocumentTemplateService documentTemplateService;
    @Lazy
    @Autowired
    private TemplateDocxGeneratorService templateDocxGeneratorService;

    /**
     * Creates a proposal document titled {@code title} from editor HTML (the cleaned HTML is
     * stored) and, when given, the uploaded .docx bytes. The creating user is the context user.
     */
    @Override
    @Transactional(rollbackFor = SQLException.class)
    public DocumentEditor createUploadedDocument(final int workspaceId, final int entityId, final String title,
                                                 final String html, final byte[] bytes,
                                                 final DocumentEditorSourceEnum source)
            throws IOException, SQLException, Docx4JException {
        // With rollbackFor = SQLException.class, the transaction rolls back on SQLException, on
        // any unchecked exception (such as the duplicate-title IllegalArgumentException) and on
        // errors. It commits if IOException or Docx4JException escape.
        final Context ctx = getContext();
        // Runs before the title check, so an archived proposal is refused even when the title
        // would also be rejected.
        proposalService.assertProposalNotArchived(workspaceId, entityId);
        // No document is excluded, so the new title must differ from every PROPOSAL_WRITING
        // document already linked to this proposal.
        final String validatedTitle = validateTitle(workspaceId, entityId, title);
        // A null body is treated as an empty string, so a document can be created from an upload
        // alone.
        final String cleanedHtml = DocumentEditorUtil.cleanXhtml(html == null ? "" : html);
        // The size is the UTF-8 byte count of the cleaned HTML, not of the uploaded bytes. For
        // example, "<p>é</p>" is 8 characters but 9 bytes, because é takes 2 bytes.
        final long fileSize = cleanedHtml.getBytes(StandardCharsets.UTF_8).length;
        // The hash is taken after cleaning, so two inputs that clean to the same HTML get the same
        // checksum.
        final String checksum = DocumentEditorUtil.sha256Hex(cleanedHtml);
        // A missing source becomes VT_EDITOR. The same resolved value goes to both the save and
        // the analysis, so they always agree.
        final DocumentEditorSourceEnum resolvedSource = source != null ? source : DocumentEditorSourceEnum.VT_EDITOR;
        final DocumentEditor documentEditor = saveDocument(workspaceId, ctx.getUsername(), validatedTitle, cleanedHtml,
                bytes, fileSize, checksum, entityId, resolvedSource);
        // The stored row is reloaded by the new id, because the analysis takes a NextgenDocument
        // rather than the DocumentEditor DTO.
        final NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentEditor.getId());
        // The flow id returned by the analysis is put on the DTO, so the caller gets it back
        // together with the document.
        documentEditor.setFlowId(startDocumentAnalysis(ctx.getUsername(), workspaceId, nextgenDocument, entityId,
                EntityTypeEnum.PROPOSAL, cleanedHtml, resolvedSource));
        // Events are sent only after the save and the analysis start have succeeded; an exception
        // in either one skips them.
        intercomService.sendUserEvent(ctx.getUsername(), IntercomEvents.ADD_DOC_PROPOSAL.toString(), new Date());
        activityLogService.record(ActivityEvent.builder()
                .actor(ctx.getUsername())
                .workspace(workspaceId)
                .area(Area.PROPOSALS)
                .subArea(SubArea.DOCUMENT_EDITING)
                .action(ActionType.CREATE)
                .describedAs(ActivityEventDescription.PROPOSALS_DOCUMENT_EDITING_CREATE_UPLOAD, validatedTitle)
                .entity(ActivityEntityType.DOCUMENT, documentEditor.getId())
                .owner(ActivityEntityType.PROPOSAL, entityId)
                .build());
        // The count of 1 matches the single document id passed, since this call always creates
        // exactly one document.
        documentAddedNotifier.notifyDocumentsAddedBy(workspaceId, EntityType.PROPOSAL, entityId,
                ctx.getUsername(), 1, documentEditor.getId());
        return documentEditor;
    }

    /**
     * Used by the create path: with no excluded id, the document's own title cannot exist yet.
     */
    private String validateTitle(final int workspaceId, final int entityId, final String title) {
        return validateTitle(workspaceId, entityId, title, null);
    }

    /**
     * excludeDocumentId lets an update keep its current title. For example, if document 7 is
     * titled "Plan", updating 7 to "Plan" passes, while creating another "Plan" throws.
     */
    private String validateTitle(final int workspaceId, final int entityId, final String title,
                                 final Integer excludeDocumentId) {
        // The base class's common checks run first, and the value they return is what gets
        // compared and returned.
        final String trimmedTitle = validateTitleCommon(title);
        // Starts from every document linked to the proposal in this workspace.
        final List<Integer> documentIds = proposalDocsRepository.findDocumentIdsByProposalId(workspaceId, entityId);
        // Narrows the list to PROPOSAL_WRITING documents, so documents of other types on the same
        // proposal may share a title.
        final List<Integer> editorIds = nextGenDocumentTypesService.findNextGenDocIdsByType(DOCUMENT_TYPES, documentIds);
        // The unchecked exception also marks the surrounding transaction for rollback.
        if (hasDuplicateTitle(entityId, editorIds, trimmedTitle, excludeDocumentId)) {
            throw new IllegalArgumentException("A document with the title '" + trimmedTitle + "' already exists");
        }
        return trimmedTitle;
    }

    @Override
    protected void associateDocumentToEntity(final int workspaceId, final int entityId, final int newDocumentId) {
        // Creates the proposal link first and then the PROPOSAL_WRITING type row. Both are needed
        // for the document to count in later title checks, which look up links and then filter by
        // type.
        proposalDocsRepository.createProposalDocumentLink(entityId, newDocumentId);
        nextGenDocumentTypesService.createSaveNewNextgenDocumentTypes(newDocumentId, DocumentTypeEnum.PROPOSAL_WRITING.name());
    }

    @Override
    protected NextgenDocument validateDocument(final int workspaceId, final int entityId, final int documentId)
            throws DocumentNotFoundException {
        // An empty lookup and a different proposal id both lead here. For example, document 12
        // linked to proposal 5 and requested under proposal 6 is reported as not found, so one
        // proposal's id cannot reach another proposal's document.
        if (!proposalDocsRepository.findProposalIdByDocumentId(workspaceId, documentId).map(id -> id == entityId).orElse(false)) {
            throw new DocumentNotFoundException("Document not found for proposal: " + entityId + ", document: " + documentId);
        }
        // The link can exist while the document row does not, so the row is checked separately and
        // returned to the caller.
        return nextgenDocumentRepository.findById(documentId)
                .orElseThrow(() -> new DocumentNotFoundException("Document not found: " + documentId));
    }

    /**
     * Saves edited content of a proposal document as its next version (refusing archived
     * proposals, documents of another proposal and a title another of its documents has),
     * then starts the analysis of the new content.
     */
    @Transactional(rollbackFor = SQLException.class)
    public DocumentEditor updateDocumentContent(final UpdateProposalDocumentContentRequest request)
            throws SQLException, DocumentLockedException, IOException, Docx4JException, DocumentNotFoundException {
        // The workspace comes from the request context, not from the request body.
        final int proposalId = request.getProposalId();
        final Context ctx = getContext();
        proposalService.assertProposalNotArchived(ctx.getWorkspaceId(), proposalId);
        // This is the inherited two-argument overload, not the three-argument check defined above.
        validateDocument(proposalId, request.getDocumentId());
        // Excludes the edited document itself, so saving it unchanged under its own title does not
        // count as a duplicate.
        final String title = validateTitle(ctx.getWorkspaceId(), proposalId, request.getTitle(), request.getDocumentId());
        // The cleaned HTML is what gets stored as the new version. basedOnVersionId is passed on
        // so the base class knows which version the edit started from.
        final DocumentEditor documentEditor = updateDocumentContentCommon(request.getDocumentId(), title,
                DocumentEditorUtil.cleanXhtml(request.getContent()), request.getVersionComment(),
                request.getBasedOnVersionId());
        // Reloads the row so the analysis sees the document as it stands after the new version was
        // saved.
        final NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentEditor.getId());
        documentEditor.setFlowId(startDocumentAnalysis(ctx.getUsername(), ctx.getWorkspaceId(), nextgenDocument,
                proposalId, EntityTypeEnum.PROPOSAL, request.getContent()));
        // This is the only path that sends EDIT_DOC_PROPOSAL; creation and add-in revisions send
        // ADD_DOC_PROPOSAL.
        intercomService.sendUserEvent(ctx.getUsername(), IntercomEvents.EDIT_DOC_PROPOSAL.toString(), new Date());
        activityLogService.record(ActivityEvent.builder()
                .actor(ctx.getUsername())
                .workspace(ctx.getWorkspaceId())
                .area(Area.PROPOSALS)
                .subArea(SubArea.DOCUMENT_EDITING)
                .action(ActionType.UPDATE)
                .describedAs(ActivityEventDescription.PROPOSALS_DOCUMENT_EDITING_UPDATE, title)
                .entity(ActivityEntityType.DOCUMENT, documentEditor.getId())
                .owner(ActivityEntityType.PROPOSAL, proposalId)
                .build());
        return documentEditor;
    }

    /**
     * Saves a .docx revision sent by the add-in (converted to {@code html}) as the next version
     * of a proposal document, keeping its title; the source defaults to ADDIN and
     * {@code versionId} names the version the revision was based on.
     */
    @Transactional(rollbackFor = SQLException.class)
    public DocumentEditor uploadDocumentRevision(final int workspaceId, final int proposalId, final int documentId,
                                                 final String html, final DocumentEditorSourceEnum source,
                                                 final String versionId)
            throws SQLException, DocumentLockedException, IOException, Docx4JException, DocumentNotFoundException {
        // Here the workspace comes from the caller rather than the context, so it is checked
        // before any proposal or document lookup.
        assertAccessibleWorkspace(workspaceId);
        final String username = getContext().getUsername();
        proposalService.assertProposalNotArchived(workspaceId, proposalId);
        // The returned document supplies the title, since a revision never renames the document.
        final NextgenDocument existing = validateDocument(workspaceId, proposalId, documentId);
        // A missing source becomes ADDIN, unlike creation, which defaults to VT_EDITOR.
        final DocumentEditorSourceEnum resolvedSource = source != null ? source : DocumentEditorSourceEnum.ADDIN;
        // The existing name goes through only the common title checks, with no duplicate check.
        // The version comment is an empty string, and versionId is forwarded as the base version.
        final DocumentEditor documentEditor = updateDocumentContentCommon(workspaceId, documentId,
                validateTitleCommon(existing.getName()), DocumentEditorUtil.cleanXhtml(html), "", resolvedSource, versionId);
        // Reloads the row saved by the revision before the analysis starts.
        final NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentEditor.getId());
        documentEditor.setFlowId(startDocumentAnalysis(username, workspaceId, nextgenDocument, proposalId,
                EntityTypeEnum.PROPOSAL, html, resolvedSource));
        // No activity-log entry or document-added notice is written on this path.
        intercomService.sendUserEvent(username, IntercomEvents.ADD_DOC_PROPOSAL.toString(), new Date());
        return documentEditor;
    }

    @Override
    protected ContextManagerService getContextManagerService() {
        // Every getter from here to the end of the class gives the base class one bean or value;
        // none of them creates anything.
        return contextManagerService;
    }

    @Override
    protected UserService getUserService() {
        return userService;
    }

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

    @Override
    protected DocumentEditorImageService getDocumentEditorImageService() {
        // Returns the lazy proxy, which is null if called before field injection has run.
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

    @Override
    protected EntityTypeEnum getEntityType() {
        // This fixed value tells the base class that every document handled here belongs to a
        // proposal.
        return EntityTypeEnum.PROPOSAL;
    }

    @Override
    protected DocumentTemplateService getDocumentTemplateService() {
        // Lazy proxy, resolved the first time the base class calls it.
        return documentTemplateService;
    }

    @Override
    protected TemplateDocxGeneratorService getTemplateDocxGeneratorService() {
        return templateDocxGeneratorService;
    }

    @Override
    protected ExtractionReuseGate getExtractionReuseGate() {
        return extractionReuseGate;
    }
}
