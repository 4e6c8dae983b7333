/*
 * Handles the contract-scoped document editor: creating documents from editor HTML or uploads,
 * updating content, uploading revisions, deleting, listing and reading. Each public mutation runs
 * in a fixed order. It resolves the caller's context, refuses archived contracts, checks that the
 * document belongs to the contract and that the title is unique, and hands persistence to the
 * inherited common methods. It then starts document analysis and records Intercom, activity-log
 * and document-added events. The getter overrides give the base class its collaborators.
 * associateDocumentToEntity links each new document to its contract and tags it RESEARCH, the only
 * type that title checks and listing look at.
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
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.documenttemplate.service.DocumentTemplateService;
import com.calvitra.documenttemplate.service.TemplateDocxGeneratorService;
import com.calvitra.entity.Context;
import com.calvitra.entityassignment.EntityType;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.CreateContractDocumentRequest;
import com.calvitra.nextgen.domain.UpdateContractDocumentContentRequest;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.domain.enums.DocumentTypeEnum;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.exception.DocumentLockedException;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.repository.ContractDocsRepository;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.service.ContractDetailsSamGovService;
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
import com.calvitra.visi.everywhere.service.VisiConversationCleanupService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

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
public class ContractDocumentEditorService extends DocumentEditorService
{
    /**
     * The filter used by validateTitle and listDocuments; it matches the type written by
     * associateDocumentToEntity, so only documents created through this service are counted.
     */
    public static final List<String> DOCUMENT_TYPES = List.of(DocumentTypeEnum.RESEARCH.name());
    /**
     * Used only by deleteNextgenDocument; the %s receives the document's updatedBy value.
     */
    private static final String LOCK_DELETE_ERROR_MESSAGE = "Document is currently locked by %s and cannot be deleted";

    private final ContextManagerService contextManagerService;
    private final ContractDocumentEditorLockService contractDocumentEditorLockService;
    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final NextGenDocumentVersionRepository nextGenDocumentVersionRepository;
    private final ContractDocsRepository contractDocsRepository;
    private final NextGenDocumentTypesService nextGenDocumentTypesService;
    private final IntercomService intercomService;
    private final WorkspaceActivityService workspaceActivityService;
    private final DocumentQueueRepository documentQueueRepository;
    private final DocumentQueueStatusService documentQueueStatusService;
    private final DocumentQueueNotificationService documentQueueNotificationService;
    private final DocxCustomPropertyWriterService docxCustomPropertyWriterService;
    private final DocumentEditingPresenceService documentEditingPresenceService;
    @Qualifier("CommonUserService")
    private final UserService userService;
    private final ActivityLogService activityLogService;
    private final ExtractionReuseGate extractionReuseGate;
    @Autowired
    @Lazy
    private DocumentEditorImageService documentEditorImageService;
    @Autowired
    private ContractDetailsSamGovService contractService;
    @Autowired
    private DocumentAddedNotifier documentAddedNotifier;
    @Lazy
    @Autowired
    private DocumentTemplateService documentTemplateService;
    @Lazy
    @Autowired
    private TemplateDocxGeneratorService templateDocxGeneratorService;
    @Lazy
    @Autowired
    private VisiConversationCleanupService visiConversationCleanupService;

    /**
     * rollbackFor adds the checked SQLException to Spring's default rollback on runtime
     * exceptions; the other checked exceptions declared here are not listed.
     */
    @Transactional(rollbackFor = SQLException.class)
    public DocumentEditor createUploadedDocument(
            final int contractId,
            final String title,
            final String html,
            final byte[] bytes,
            final DocumentEditorSourceEnum source) throws IOException, SQLException, Docx4JException {
        final Context ctx = getContext();
        // Runs before any write, so nothing is stored for an archived contract.
        contractService.assertContractNotArchived(contractId, ctx.getWorkspaceId());
        // Throws IllegalArgumentException if another RESEARCH document of this contract already
        // has the trimmed title.
        final String validatedTitle = validateTitle(contractId, title);
        // Counts UTF-8 bytes, not characters; for example, "é" counts as 2.
        final long fileSize = html.getBytes(StandardCharsets.UTF_8).length;
        final String checksum = DocumentEditorUtil.sha256Hex(html);
        // Editor uploads default to VT_EDITOR, while uploadDocumentRevision defaults to ADDIN.
        final DocumentEditorSourceEnum resolvedSource = source != null ? source : DocumentEditorSourceEnum.VT_EDITOR;
        final var documentEditor = saveDocument(
                ctx.getUsername(),
                validatedTitle,
                DocumentEditorUtil.cleanXhtml(html),
                bytes,
                contractId,
                fileSize,
                checksum,
                resolvedSource);
        // Re-reads the stored row so that analysis works on the persisted entity rather than on
        // the DTO.
        final var nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentEditor.getId());
        // The flow id returned by analysis is stored only on the returned DTO.
        documentEditor.setFlowId(startDocumentAnalysis(ctx.getUsername(), ctx.getWorkspaceId(), nextgenDocument,
                contractId, EntityTypeEnum.CONTRACT, html, resolvedSource));
        intercomService.sendUserEvent(ctx.getUsername(), IntercomEvents.ADD_DOC_CONTRACT.toString(), new Date());
        recordDocumentEditingActivity(ctx.getUsername(), ctx.getWorkspaceId(), contractId, documentEditor.getId(),
                ActionType.CREATE, ActivityEventDescription.CONTRACTS_DOCUMENT_EDITING_CREATE, validatedTitle);
        // The count 1 matches the single document added by this call.
        documentAddedNotifier.notifyDocumentsAddedBy(
                ctx.getWorkspaceId(),
                EntityType.CONTRACT,
                contractId,
                ctx.getUsername(),
                1,
                documentEditor.getId());
        return documentEditor;
    }

    /**
     * Unlike createUploadedDocument, the cleaned HTML is used for the stored content, the size,
     * the checksum and the analysis input.
     */
    @Transactional(rollbackFor = SQLException.class)
    public DocumentEditor createDocument(final CreateContractDocumentRequest request) throws IOException, SQLException, Docx4JException {
        final int contractId = request.getContractId();
        final var ctx = getContext();
        contractService.assertContractNotArchived(contractId, ctx.getWorkspaceId());
        final String title = validateTitle(contractId, request.getTitle());

        // Cleaning comes first, so the size and checksum describe exactly what is stored.
        final String cleanedHtml = DocumentEditorUtil.cleanXhtml(request.getHtml());
        final long fileSize = cleanedHtml.getBytes(StandardCharsets.UTF_8).length;
        final String checksum = DocumentEditorUtil.sha256Hex(cleanedHtml);
        final DocumentEditorSourceEnum source = request.getSource() != null ? request.getSource()
                : DocumentEditorSourceEnum.VT_EDITOR;

        // A null byte array means no uploaded binary accompanies the HTML.
        final var documentEditor = saveDocument(ctx.getUsername(), title, cleanedHtml, null, contractId, fileSize, checksum, source);
        final var nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentEditor.getId());
        documentEditor.setFlowId(startDocumentAnalysis(ctx.getUsername(), ctx.getWorkspaceId(), nextgenDocument, contractId, EntityTypeEnum.CONTRACT, cleanedHtml));
        intercomService.sendUserEvent(ctx.getUsername(), IntercomEvents.CREATE_DOC_CONTRACT.toString(), new Date());
        recordDocumentEditingActivity(ctx.getUsername(), ctx.getWorkspaceId(), contractId, documentEditor.getId(),
                ActionType.CREATE, ActivityEventDescription.CONTRACTS_DOCUMENT_EDITING_CREATE, title);
        documentAddedNotifier.notifyDocumentsAddedBy(
                ctx.getWorkspaceId(),
                EntityType.CONTRACT,
                contractId,
                ctx.getUsername(),
                1,
                documentEditor.getId());
        return documentEditor;
    }

    /**
     * Follows the same order as creation, but loads an existing document and records an UPDATE
     * activity; no document-added notification is sent.
     */
    @Transactional(rollbackFor = SQLException.class)
    public DocumentEditor updateDocumentContent(UpdateContractDocumentContentRequest request)
            throws SQLException, DocumentLockedException, IOException, Docx4JException, DocumentNotFoundException {
        final int contractId = request.getContractId();
        final var ctx = getContext();
        contractService.assertContractNotArchived(contractId, ctx.getWorkspaceId());
        // Checks that the document belongs to the contract before its title is checked.
        validateDocument(contractId, request.getDocumentId());
        // Excluding the document's own id lets an edit keep its current title without being
        // reported as a duplicate.
        final String title = validateTitle(contractId, request.getTitle(), request.getDocumentId());

        // basedOnVersionId and versionComment are passed through to the shared update logic.
        final var documentEditor = updateDocumentContentCommon(request.getDocumentId(), title, DocumentEditorUtil.cleanXhtml(request.getContent()), request.getVersionComment(), request.getBasedOnVersionId());
        final var nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentEditor.getId());
        documentEditor.setFlowId(startDocumentAnalysis(ctx.getUsername(), ctx.getWorkspaceId(), nextgenDocument, contractId, EntityTypeEnum.CONTRACT, request.getContent()));
        intercomService.sendUserEvent(ctx.getUsername(), IntercomEvents.EDIT_DOC_CONTRACT.toString(), new Date());
        recordDocumentEditingActivity(ctx.getUsername(), ctx.getWorkspaceId(), contractId, documentEditor.getId(),
                ActionType.UPDATE, ActivityEventDescription.CONTRACTS_DOCUMENT_EDITING_UPDATE, title);
        return documentEditor;
    }

    /**
     * Deletes only when the document is unlocked or locked by the caller. Contract-related steps
     * (archive check, conversation cleanup, activity record) run only if the document is linked to
     * a contract in this workspace.
     */
    @Transactional(rollbackFor = SQLException.class)
    public void deleteNextgenDocument(int documentId) throws DocumentLockedException, SQLException {
        var ctx = getContext();
        int workspaceId = ctx.getWorkspaceId();

        // An empty result skips every contract-specific step below, but the delete itself still
        // goes ahead.
        var contractId = contractDocsRepository.findContractIdByDocumentId(workspaceId, documentId);
        contractId.ifPresent(id -> contractService.assertContractNotArchived(id, workspaceId));

        var document = nextgenDocumentRepository.fetchNextgenDocument(documentId);

        // Boolean.TRUE.equals treats a null lock flag as unlocked, and Objects.equals is
        // null-safe. For example, if the document is locked with updatedBy "userA" and the caller
        // is "userB", the call throws "Document is currently locked by userA and cannot be
        // deleted".
        if (Boolean.TRUE.equals(document.getLocked()) && !Objects.equals(document.getUpdatedBy(), ctx.getUsername())) {
            throw new DocumentLockedException(String.format(LOCK_DELETE_ERROR_MESSAGE, document.getUpdatedBy()));
        }

        // Conversation cleanup runs before the row is deleted, and only for contract-linked
        // documents.
        contractId.ifPresent(id -> visiConversationCleanupService
                .deleteForReportsCascadingFromNextgenDocument(workspaceId, documentId));

        nextgenDocumentRepository.deleteContractNextgenDocumentByIdAndWorkspaceId(documentId, workspaceId);
        // document.getName() is read from the entity fetched before the delete, so the name is
        // still available for the activity entry.
        contractId.ifPresent(id -> recordDocumentEditingActivity(ctx.getUsername(), workspaceId, id, documentId,
                ActionType.DELETE, ActivityEventDescription.CONTRACTS_DOCUMENT_EDITING_DELETE, document.getName()));
    }

    /**
     * Used on creation, where there is no document to exclude from the duplicate check.
     */
    private String validateTitle(final int contractId, final String title)
    {
        return validateTitle(contractId, title, null);
    }

    private String validateTitle(final int contractId, final String title, final Integer excludeDocumentId)
    {
        // Trimming and basic rules come from the base class; the duplicate check below compares
        // the trimmed value.
        final String trimmedTitle = super.validateTitleCommon(title);
        // Narrows the candidates to this contract's documents of type RESEARCH before comparing
        // titles.
        final List<Integer> contractDocIds = contractDocsRepository.findDocumentIdsByContractId(contractId);
        final List<Integer> documentEditorIds = nextGenDocumentTypesService.findNextGenDocIdsByType(DOCUMENT_TYPES, contractDocIds);
        if (hasDuplicateTitle(contractId, documentEditorIds, trimmedTitle, excludeDocumentId))
        {
            throw new IllegalArgumentException("A document with the title '" + trimmedTitle + "' already exists");
        }
        return trimmedTitle;
    }

    /**
     * Each event is filed under CONTRACTS and DOCUMENT_EDITING, with the document as the entity
     * and the contract as the owner.
     */
    private void recordDocumentEditingActivity(
            String username, int workspaceId, int contractId, int documentId,
            ActionType action, ActivityEventDescription description, String documentName) {
        activityLogService.record(ActivityEvent.builder()
                .actor(username)
                .workspace(workspaceId)
                .area(Area.CONTRACTS)
                .subArea(SubArea.DOCUMENT_EDITING)
                .action(action)
                .describedAs(description, documentName)
                .entity(ActivityEntityType.DOCUMENT, documentId)
                .owner(ActivityEntityType.CONTRACT, contractId)
                .build());
    }

    /**
     * The base-class overload with an explicit workspace always throws here; contract uploads use
     * the overload that takes a contractId and reads the workspace from the context.
     */
    @Override
    public DocumentEditor createUploadedDocument(final int workspaceId, final int entityId, final String title, final String html,
                                                 final byte[] bytes, final DocumentEditorSourceEnum source) throws IOException, SQLException, Docx4JException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Takes the workspace from the current context and delegates to the explicit-workspace
     * overload.
     */
    @Transactional(rollbackFor = SQLException.class)
    public DocumentEditor uploadDocumentRevision(final int contractId,
                                                 final int documentId,
                                                 final String html,
                                                 final DocumentEditorSourceEnum source,
                                                 final String versionId) throws SQLException, DocumentLockedException, IOException, Docx4JException, DocumentNotFoundException {
        return uploadDocumentRevision(getContext().getWorkspaceId(), contractId, documentId, html, source, versionId);
    }

    @Transactional(rollbackFor = SQLException.class)
    public DocumentEditor uploadDocumentRevision(final int workspaceId,
                                                 final int contractId,
                                                 final int documentId,
                                                 final String html,
                                                 final DocumentEditorSourceEnum source,
                                                 final String versionId) throws SQLException, DocumentLockedException,
                                                                                 IOException, Docx4JException, DocumentNotFoundException {
        // Runs before any read or write, so an unusable workspace id stops the call before
        // anything else happens.
        assertAccessibleWorkspace(workspaceId);
        final String username = getContext().getUsername();
        contractService.assertContractNotArchived(contractId, workspaceId);
        // Returns the stored document, whose existing name becomes the revision's title.
        final var existing = validateDocument(workspaceId, contractId, documentId);
        // Only the common title rules are applied; there is no duplicate check, because the title
        // is the document's own current name.
        final String validatedTitle = validateTitleCommon(existing.getName());
        final DocumentEditorSourceEnum resolvedSource = source != null ? source : DocumentEditorSourceEnum.ADDIN;
        // An empty version comment is passed, and versionId identifies the version this revision
        // is based on.
        final var documentEditor = updateDocumentContentCommon(
                workspaceId, documentId, validatedTitle,
                DocumentEditorUtil.cleanXhtml(html),
                "", resolvedSource, versionId);
        final var nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentEditor.getId());
        // The HTML as received is passed to analysis.
        documentEditor.setFlowId(startDocumentAnalysis(username, workspaceId, nextgenDocument, contractId,
                EntityTypeEnum.CONTRACT, html, resolvedSource));
        // Only an Intercom event is sent; revisions record no activity-log entry and send no
        // document-added notification.
        intercomService.sendUserEvent(username, IntercomEvents.ADD_DOC_CONTRACT.toString(), new Date());
        return documentEditor;
    }

    /**
     * The id lookup is scoped to the workspace and contract, then filtered to RESEARCH; page and
     * pageSize may be null and are passed to the base class unchanged.
     */
    public List<DocumentEditor> listDocuments(final int contractId, final Integer page, final Integer pageSize)
    {
        final int workspaceId = getContext().getWorkspaceId();
        final List<Integer> contractDocIds = contractDocsRepository.findDocumentIdsByContractIdAndWorkspaceId(workspaceId, contractId);
        final List<Integer> documentEditorIds = nextGenDocumentTypesService.findNextGenDocIdsByType(DOCUMENT_TYPES, contractDocIds);
        return super.listDocumentsCommon(contractId, page, pageSize, documentEditorIds);
    }

    public DocumentEditor getDocument(final int contractId, final int documentId) throws DocumentNotFoundException {
        return super.getDocumentCommon(contractId, documentId);
    }

    @Transactional
    public DocumentEditor updateDocumentSource(final int contractId,
                                               final int documentId,
                                               final DocumentEditorSourceEnum source) throws DocumentLockedException, DocumentNotFoundException {
        // Refuses archived contracts before the source is changed.
        contractService.assertContractNotArchived(contractId, getContext().getWorkspaceId());
        return super.updateDocumentSourceCommon(contractId, documentId, source);
    }

    /**
     * Reorders the arguments for the base saveDocument, which takes the contract id after the
     * checksum as the entity id.
     */
    private DocumentEditor saveDocument(final String createdByUsername,
                                        final String title,
                                        final String cleanedHtml,
                                        final byte[] bytes,
                                        final int contractId,
                                        final long fileSize,
                                        final String checksum,
                                        final DocumentEditorSourceEnum source) throws IOException, Docx4JException {
        return super.saveDocument(createdByUsername, title, cleanedHtml, bytes, fileSize, checksum, contractId, source);
    }

    /**
     * Writes two rows: a contract-to-document link and a RESEARCH type tag. Without the tag, the
     * document would not appear in listDocuments or in title-duplicate checks; workspaceId is not
     * used.
     */
    @Override
    protected void associateDocumentToEntity(final int workspaceId, final int entityId, final int newDocumentId) {
        contractDocsRepository.createSaveNewContractDocs(entityId, newDocumentId);
        nextGenDocumentTypesService.createSaveNewNextgenDocumentTypes(newDocumentId, DocumentTypeEnum.RESEARCH.name());
    }

    /**
     * First checks that the document belongs to the contract in the workspace, then loads it. Both
     * failures raise DocumentNotFoundException, with different messages.
     */
    @Override
    protected NextgenDocument validateDocument(final int workspaceId, final int contractId, final int documentId) throws DocumentNotFoundException {
        if (!contractDocsRepository.documentIdExistsForContractIdAndWorkspaceId(workspaceId, contractId, documentId)) {
            throw new DocumentNotFoundException("Document not found for contract: " + contractId + ", document: " + documentId);
        }
        return nextgenDocumentRepository.findById(documentId)
                .orElseThrow(() -> new DocumentNotFoundException("Document not found: " + documentId));
    }

    /**
     * This and the following overrides give the base class its collaborators, so shared logic uses
     * this service's contract-specific beans.
     */
    @Override
    protected ContextManagerService getContextManagerService() {
        return contextManagerService;
    }

    @Override
    protected UserService getUserService() {
        return userService;
    }

    /**
     * The lock service that handles document lock checks for contract documents.
     */
    @Override
    protected LockService getDocumentLockService() {
        return contractDocumentEditorLockService;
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
     * Marks every document handled here as belonging to a contract.
     */
    @Override
    protected EntityTypeEnum getEntityType() {
        return EntityTypeEnum.CONTRACT;
    }

    @Override
    protected DocumentTemplateService getDocumentTemplateService() {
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
