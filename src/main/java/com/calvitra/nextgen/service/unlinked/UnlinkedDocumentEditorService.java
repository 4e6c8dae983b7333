/*
 * Serves documents that belong to no record (unlinked entities), which the Word add-in sends for
 * checking: an add-in upload creates an unlinked entity of the workspace holding the new document,
 * and a revision upload saves the next version of that document. Each unlinked entity of a
 * workspace holds one document, and its id is resolved from the entity id for the requests that
 * name only the entity. Content writes of unlinked documents skip the source and version checks
 * of the linked editors; reading and saving versions is the shared logic of DocumentEditorService,
 * to which the getters below hand this editor's beans.
 */
package com.calvitra.nextgen.service.unlinked;

import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.UserService;
import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.entity.Context;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.dto.unlinked.UnlinkedDocumentResponse;
import com.calvitra.nextgen.exception.DocumentLockedException;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.exception.unlinked.UnlinkedEntityNotFoundException;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.unlinked.UnlinkedDocumentRepository;
import com.calvitra.nextgen.service.DocumentEditingPresenceService;
import com.calvitra.nextgen.service.DocxCustomPropertyWriterService;
import com.calvitra.nextgen.service.documenteditor.DocumentEditorImageService;
import com.calvitra.nextgen.service.documenteditor.DocumentEditorService;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.util.DocumentEditorUtil;
import com.calvitra.proposaloutline.service.ExtractionReuseGate;
import com.calvitra.queue.notification.DocumentQueueNotificationService;
import com.calvitra.queue.repository.DocumentQueueRepository;
import com.calvitra.queue.service.DocumentQueueStatusService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

@Service
@RequiredArgsConstructor
public class UnlinkedDocumentEditorService extends DocumentEditorService {

    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final ContextManagerService contextManagerService;
    private final UnlinkedDocumentRepository unlinkedDocumentRepository;
    private final UnlinkedDocumentEditorLockService documentEditorLockService;
    private final NextGenDocumentVersionRepository nextGenDocumentVersionRepository;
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

    /**
     * The document of the unlinked entity in the current workspace (the first one should it hold
     * several); UnlinkedEntityNotFoundException when the entity is unknown or holds no document.
     */
    public int resolveDocumentId(int unlinkedEntityId) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        List<Integer> documentIds = nextgenDocumentRepository.findDocumentIdsByEntityIdAndType(
                unlinkedEntityId, DocumentEntityType.UNLINKED, workspaceId);
        if (documentIds.isEmpty()) {
            throw new UnlinkedEntityNotFoundException("Unlinked entity not found: " + unlinkedEntityId);
        }
        return documentIds.stream().min(Integer::compareTo).orElseThrow();
    }

    /**
     * Creates an unlinked entity of the workspace, created by the context user, holding a new
     * document titled {@code title} from the add-in's converted HTML and .docx bytes, and starts
     * its analysis. The source defaults to ADDIN.
     */
    @Transactional(rollbackFor = {SQLException.class, IOException.class, Docx4JException.class})
    public UnlinkedDocumentResponse createUploadedDocument(final int workspaceId, final String title, final String html,
                                                           final byte[] bytes, final DocumentEditorSourceEnum source)
            throws IOException, SQLException, Docx4JException {
        final Context ctx = getContext();
        assertAccessibleWorkspace(workspaceId);
        final String validatedTitle = validateTitleCommon(title);
        final String cleanedHtml = DocumentEditorUtil.cleanXhtml(html == null ? "" : html);
        final DocumentEditorSourceEnum resolvedSource = source != null ? source : DocumentEditorSourceEnum.ADDIN;
        final int unlinkedEntityId = unlinkedDocumentRepository.create(workspaceId, ctx.getUsername());
        final DocumentEditor documentEditor = saveDocument(workspaceId, ctx.getUsername(), validatedTitle, cleanedHtml,
                bytes, cleanedHtml.getBytes(StandardCharsets.UTF_8).length, DocumentEditorUtil.sha256Hex(cleanedHtml),
                unlinkedEntityId, resolvedSource);
        final NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentEditor.getId());
        startDocumentAnalysis(ctx.getUsername(), workspaceId, nextgenDocument, unlinkedEntityId,
                EntityTypeEnum.UNLINKED, cleanedHtml, resolvedSource);
        return UnlinkedDocumentResponse.builder()
                .workspaceId(workspaceId)
                .id(unlinkedEntityId)
                .createdBy(ctx.getUsername())
                .createdAt(documentEditor.getCreatedAt())
                .nextgenDocumentId(documentEditor.getId())
                .documentName(validatedTitle)
                .build();
    }

    /**
     * Unlinked documents are created by {@link #createUploadedDocument(int, String, String, byte[],
     * DocumentEditorSourceEnum)}, which makes their entity.
     */
    @Override
    public DocumentEditor createUploadedDocument(final int workspaceId, final int entityId, final String title,
                                                 final String html, final byte[] bytes,
                                                 final DocumentEditorSourceEnum source) {
        throw new UnsupportedOperationException("Unlinked documents are created with their unlinked entity");
    }

    /**
     * Saves a .docx revision sent by the add-in (converted to {@code html}) as the next version of
     * the unlinked entity's document, keeping its title, and starts its analysis; the source
     * defaults to ADDIN.
     */
    @Transactional(rollbackFor = SQLException.class)
    public DocumentEditor uploadDocumentRevision(final int workspaceId, final int unlinkedEntityId, final String html,
                                                 final DocumentEditorSourceEnum source, final String versionId)
            throws SQLException, DocumentLockedException, IOException, Docx4JException, DocumentNotFoundException {
        assertAccessibleWorkspace(workspaceId);
        final String username = getContext().getUsername();
        final NextgenDocument existing = validateDocument(workspaceId, unlinkedEntityId, resolveDocumentId(unlinkedEntityId));
        final DocumentEditorSourceEnum resolvedSource = source != null ? source : DocumentEditorSourceEnum.ADDIN;
        final DocumentEditor documentEditor = updateDocumentContentCommon(workspaceId, existing.getId(),
                validateTitleCommon(existing.getName()), DocumentEditorUtil.cleanXhtml(html), "", resolvedSource, versionId);
        documentEditor.setFlowId(startDocumentAnalysis(username, workspaceId, existing, unlinkedEntityId,
                EntityTypeEnum.UNLINKED, html, resolvedSource));
        return documentEditor;
    }

    @Override
    protected void associateDocumentToEntity(final int workspaceId, final int entityId, final int newDocumentId) {
        unlinkedDocumentRepository.associateDocument(entityId, newDocumentId);
    }

    @Override
    protected NextgenDocument validateDocument(final int workspaceId, final int entityId, final int documentId)
            throws DocumentNotFoundException {
        if (!nextgenDocumentRepository.findDocumentIdsByEntityIdAndType(entityId, DocumentEntityType.UNLINKED, workspaceId)
                .contains(documentId)) {
            throw new DocumentNotFoundException("Document not found for unlinked entity: " + entityId + ", document: " + documentId);
        }
        return nextgenDocumentRepository.findById(documentId)
                .orElseThrow(() -> new DocumentNotFoundException("Document not found: " + documentId));
    }

    /** Unlinked documents are reached through their unlinked entity of the workspace. */
    @Override
    protected void assertDocumentInWorkspace(final int workspaceId, final int documentId) {
        if (!unlinkedDocumentRepository.findEntityIdByDocumentId(documentId)
                .flatMap(unlinkedDocumentRepository::findEntityById)
                .map(entity -> entity.getWorkspaceId() == workspaceId).orElse(false)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Document not found: " + documentId);
        }
    }

    @Override
    protected ContextManagerService getContextManagerService() {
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
        return EntityTypeEnum.UNLINKED;
    }

    @Override
    protected ExtractionReuseGate getExtractionReuseGate() {
        return extractionReuseGate;
    }
}
