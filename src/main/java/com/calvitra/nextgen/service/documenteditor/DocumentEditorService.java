/*
 * Provides the shared workflow behind HTML-backed document editors: importing an uploaded .docx as
 * cleaned HTML with its images stored, building DocumentEditor views from one document row plus
 * one version row with lock and presence state, saving new documents and new content versions
 * behind an optimistic version check, exporting HTML back to a .docx download with metadata
 * properties, and listing documents in a chosen order with paging. Subclasses plug in every
 * repository and service through abstract getters and supply validateDocument, which most public
 * entry points call first to tie a document to its entity and workspace. Workspace and username
 * are read from the request context on each call, so the class holds no per-request state; its
 * only instance field is the lazily injected flow ownership service. Content writes run in a fixed
 * order: source and conversion checks, version check, app lock check, image cleanup, new version
 * row, document row update, then cache invalidation.
 */
package com.calvitra.nextgen.service.documenteditor;

import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.analysisschema.entity.DocumentAnalysis;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.UserService;
import com.calvitra.documentstore.db.enums.DocumentEditorStatusType;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentEditingPresence;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentVersion;
import com.calvitra.documenttemplate.exception.DocumentTemplateNotFoundException;
import com.calvitra.documenttemplate.exception.DocumentTemplateValidationException;
import com.calvitra.documenttemplate.service.DocumentTemplateService;
import com.calvitra.documenttemplate.service.TemplateDocxGeneratorService;
import com.calvitra.entity.Context;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.domain.enums.DocumentListSortEnum;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.ActiveEditor;
import com.calvitra.nextgen.dto.DocumentConflictErrorResponse;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.enums.DocumentConflictErrorCode;
import com.calvitra.nextgen.exception.DocumentConflictException;
import com.calvitra.nextgen.exception.DocumentLockedException;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.exception.DocumentTitleErrorCode;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.service.DocumentEditingPresenceService;
import com.calvitra.nextgen.service.DocxCustomPropertyWriterService;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.util.DocumentEditorUtil;
import com.calvitra.proposaloutline.docx.WritersNotesCommentEmbedder;
import com.calvitra.proposaloutline.service.ExtractionReuseGate;
import com.calvitra.queue.domain.FileUploadDTO;
import com.calvitra.queue.domain.IndexFile;
import com.calvitra.queue.domain.NotificationRecipients;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.queue.notification.DocumentQueueNotificationService;
import com.calvitra.queue.repository.DocumentQueueRepository;
import com.calvitra.queue.service.DocumentQueueStatusService;
import com.calvitra.sse.service.SseFlowOwnershipService;
import com.calvitra.utils.FileTypeUtils;
import com.calvitra.visi.graphics.docx.GraphicDocxEmbedder;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.docx4j.Docx4J;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

/**
 * Shared base for the HTML-backed document editors. Holds the {@link DocumentEditor} read/write
 * pipeline, editing-presence tracking, locking, and the DOCX conversion/export helpers.
 *
 * <p>Each concrete editor supplies its pieces through abstract hooks: the service beans
 * ({@link #getContextManagerService()}, {@link #getNextgenDocumentRepository()}, …), the entity type
 * ({@link #getEntityType()}), the entity link to the generic {@code nextgen_document}
 * ({@link #associateDocumentToEntity}), the entity-specific document fetch ({@link #validateDocument}),
 * file upload ({@link #createUploadedDocument}), and optional export-time overrides
 * ({@link #getExportEntityType}, {@link #getDocumentTemplateService}).
 */
@Slf4j
public abstract class DocumentEditorService {

    /**
     * Both title messages are read from DocumentTitleErrorCode when the class loads, so editing
     * the user messages there changes these constants too.
     */
    public static final String TITLE_VALIDATION = DocumentTitleErrorCode.TITLE_INVALID_CHARACTERS.getUserMessage();
    public static final String TITLE_VALIDATION_EMPTY = DocumentTitleErrorCode.TITLE_EMPTY.getUserMessage();
    /**
     * The single %s is filled by String.format in the two lock checks below with the lock holder,
     * the document's updatedBy.
     */
    public static final String LOCK_DELETE_ERROR_MESSAGE = "Document is currently locked by %s and cannot be updated";
    /**
     * Used as a prefix with the document id appended, e.g. "Document version not found: 42";
     * depending on the caller it is thrown inside either a DocumentNotFoundException or an
     * IllegalArgumentException.
     */
    public static final String DOCUMENT_VERSION_NOT_FOUND = "Document version not found: ";
    /**
     * Prefix for the IllegalArgumentException raised by updateDocumentSourceCommon when the
     * requested source equals the latest version's source, e.g. "Document source is already:
     * VT_EDITOR".
     */
    public static final String SOURCE_UNCHANGED = "Document source is already: ";

    /**
     * The order document list requests use when they give no sort parameter.
     */
    protected static final DocumentListSortEnum DEFAULT_DOCUMENT_LIST_SORT = DocumentListSortEnum.CREATED_AT;

    /**
     * Ownership of document-editor SSE flows.
     */
    @Lazy
    @Autowired
    private SseFlowOwnershipService flowOwnershipService;

    // --- per-editor service beans ---
    protected abstract ContextManagerService getContextManagerService();

    /**
     * Supplies the accessible workspace id list that assertAccessibleWorkspace checks membership
     * against.
     */
    protected abstract UserService getUserService();

    /**
     * Consulted by buildDocument, by both content and source writes, and by lockDocument; every
     * check passes the document's locked flag, its updatedBy and the current username.
     */
    protected abstract LockService getDocumentLockService();

    protected abstract NextgenDocumentRepository getNextgenDocumentRepository();

    /**
     * Its latest-version lookup drives the archive check, the optimistic version gate, the next
     * version number and the export's versionId property.
     */
    protected abstract NextGenDocumentVersionRepository getNextGenDocumentVersionRepository();

    /**
     * Used both to create analysis queue rows in startDocumentAnalysis and to look up the current
     * user's active flow id in getDocumentCommon.
     */
    protected abstract DocumentQueueRepository getDocumentQueueRepository();

    protected abstract DocumentQueueStatusService getDocumentQueueStatusService();

    protected abstract DocumentQueueNotificationService getDocumentQueueNotificationService();

    /**
     * Stores imported images, links orphaned ones after a first save, inlines them for export and
     * deletes those dropped from new content.
     */
    protected abstract DocumentEditorImageService getDocumentEditorImageService();

    protected abstract DocxCustomPropertyWriterService getDocxCustomPropertyWriterService();

    /** The entity type this editor operates on. */
    protected abstract EntityTypeEnum getEntityType();

    /**
     * Backs the heartbeat and release calls and the active editor list read in buildDocument.
     */
    protected abstract DocumentEditingPresenceService getDocumentEditingPresenceService();

    protected SseFlowOwnershipService getFlowOwnershipService() {
        return flowOwnershipService;
    }

    /**
     * Entity type recorded in an exported document's custom properties. Defaults to
     * {@link #getEntityType()}; subclasses may override.
     */
    protected String getExportEntityType(Integer documentId) {
        // The default ignores documentId and uses the enum name of getEntityType; documentId may
        // be null when exporting content that was never saved, and overrides receive it as given.
        return getEntityType().name();
    }

    /**
     * Template store for the optional per-export template; null when templated export is not supported.
     */
    protected DocumentTemplateService getDocumentTemplateService() {
        // buildExportPackage calls this only when a templateId is passed, so an editor that
        // accepts template ids must override both this and getTemplateDocxGeneratorService.
        return null;
    }

    /** Export strategy companion to {@link #getDocumentTemplateService()}; null when unsupported. */
    protected TemplateDocxGeneratorService getTemplateDocxGeneratorService() {
        // Paired with getDocumentTemplateService: the template bytes come from that service and
        // are handed to this one to generate the package.
        return null;
    }

    /**
     * The activity-log facade for per-document events. Implemented by each concrete editor.
     */
    protected abstract ActivityLogService getActivityLogService();

    /** Cached-extraction invalidation gate. */
    protected abstract ExtractionReuseGate getExtractionReuseGate();

    // ------------------------------------------------------------------
    // DOCX -> HTML import (shared by all HTML editors)
    // ------------------------------------------------------------------

    /** In-context convert (active workspace from the request context). Validates and imports inline. */
    public String convertDocxToHtml(MultipartFile file) {
        // The file checks run before the context is read, so a missing or non-.docx file fails
        // with IllegalArgumentException first; unlike the three-argument form, no
        // assertAccessibleWorkspace check is made for the context's own workspace.
        validateDocxUpload(file);
        return convertAndStoreImages(file, getContext().getWorkspaceId(), null);
    }

    /** Converts without a document, so images are stored unlinked. */
    public String convertDocxToHtml(MultipartFile file, int workspaceId) {
        // Delegates with documentId null, so images are stored without a document link; the
        // three-argument form still validates the file and checks workspace access.
        return convertDocxToHtml(file, workspaceId, null);
    }

    /**
     * Validates then imports {@code file} into HTML, attributing any stored images to
     * {@code documentId} (null when not yet persisted). Workspace access and document ownership are
     * both checked here.
     *
     * @throws ResponseStatusException 404 when {@code documentId} is not in {@code workspaceId}
     */
    public String convertDocxToHtml(MultipartFile file, int workspaceId, Integer documentId) {
        // Order matters: cheap file checks first, then workspace access (403), then document
        // ownership (404), and only then is the upload read and images written, so a rejected
        // request stores nothing.
        validateDocxUpload(file);
        assertConversionWorkspace(workspaceId);
        // With a null documentId the ownership query is skipped; such images are linked later when
        // saveDocument calls linkOrphanedImagesToDocument.
        if (documentId != null) {
            assertDocumentInWorkspace(workspaceId, documentId);
        }
        return convertAndStoreImages(file, workspaceId, documentId);
    }

    /**
     * Ownership check enforced by {@link #convertDocxToHtml(MultipartFile, int, Integer)} before
     * attributing stored images to a document. Throws 404 unless the document is in the workspace;
     * subclasses may override.
     */
    protected void assertDocumentInWorkspace(int workspaceId, int documentId) {
        // An empty result means the id is either absent or in another workspace; both give the
        // same 404, so the caller cannot tell the two apart.
        if (getNextgenDocumentRepository().findDocumentInWorkspace(workspaceId, documentId).isEmpty()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Document not found: " + documentId);
        }
    }

    /** First gate for import: a real, non-empty .docx upload. Checked before any access lookup. */
    private void validateDocxUpload(MultipartFile file) {
        // A null reference and a zero-length upload are rejected alike, before the filename is
        // read.
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("File must be provided and not empty");
        }
        String name = file.getOriginalFilename();
        // The extension test is case-insensitive: "Report.DOCX" passes, while "report.doc" or a
        // null original filename fail; the content itself is not inspected here.
        if (name == null || !name.toLowerCase().endsWith(".docx")) {
            throw new IllegalArgumentException("Only .docx files are supported");
        }
    }

    /**
     * assertAccessibleWorkspace declares SQLException, which is wrapped as an unchecked
     * IllegalStateException so the public convert methods need no throws clause; the 403
     * ResponseStatusException passes through unchanged.
     */
    private void assertConversionWorkspace(int workspaceId) {
        try {
            assertAccessibleWorkspace(workspaceId);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to verify workspace access", e);
        }
    }

    private String convertAndStoreImages(MultipartFile file, int workspaceId, Integer documentId) {
        // A fresh handler per call captures the image service, target document, workspace and
        // username, and collects skipped image names while conversion runs, so it must be read
        // only after the conversion returns.
        DocxImageImportHandler imageHandler = new DocxImageImportHandler(
                getDocumentEditorImageService(), documentId, workspaceId, getContext().getUsername());
        // try-with-resources closes the upload stream on success and on failure alike.
        try (InputStream is = file.getInputStream()) {
            String html = DocumentEditorUtil.convertDocxToHtml(is, imageHandler);
            warnAboutSkippedImages(file, imageHandler);
            return DocumentEditorUtil.cleanXhtml(html);
        } catch (Exception e) {
            log.error("Failed to process uploaded document: {}", e.getMessage(), e);
            throw new IllegalStateException("Failed to process uploaded document", e);
        }
    }

    private void warnAboutSkippedImages(MultipartFile file, DocxImageImportHandler imageHandler) {
        // Images that could not be stored do not fail the import; they are only logged, so the
        // returned HTML simply lacks them.
        List<String> skipped = imageHandler.getSkippedImageNames();
        if (!skipped.isEmpty()) {
            log.warn("Imported {} without {} image(s) that could not be stored: {}",
                    file.getOriginalFilename(), skipped.size(), skipped);
        }
    }

    // ------------------------------------------------------------------
    // Context / authorization helpers
    // ------------------------------------------------------------------

    protected Context getContext() {
        // All context-based overloads read workspace and username through here at call time, so
        // they act on whichever workspace the current request context holds.
        return getContextManagerService().getContext();
    }

    protected void assertAccessibleWorkspace(int workspaceId) throws SQLException {
        // Access is decided by membership of workspaceId in the username's accessible id list,
        // fetched anew on every call; a non-member gets a 403 ResponseStatusException.
        String username = getContext().getUsername();
        if (!getUserService().getAccessibleWorkspaceIds(username).contains(workspaceId)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Access denied to workspace: " + workspaceId);
        }
    }

    // ------------------------------------------------------------------
    // Multi-user editing presence
    // ------------------------------------------------------------------

    /**
     * Workspace-explicit variant. Verifies workspace access and document ownership before recording.
     */
    public void recordEditingPresence(int workspaceId, int entityId, int documentId, UUID instanceId)
            throws SQLException, DocumentNotFoundException {
        // Access is checked before the ownership lookup, so a user without workspace access gets
        // 403 rather than learning whether the document exists.
        assertAccessibleWorkspace(workspaceId);
        validateDocument(workspaceId, entityId, documentId);
        // The heartbeat is keyed by workspace, document, current username and the caller's
        // instanceId, which is forwarded unchanged.
        getDocumentEditingPresenceService().recordHeartbeat(workspaceId, documentId, getContext().getUsername(),
                instanceId);
    }

    public void recordEditingPresence(int entityId, int documentId, UUID instanceId)
            throws SQLException, DocumentNotFoundException {
        // Uses the context workspace and then runs exactly the same checks as the explicit form.
        recordEditingPresence(getContext().getWorkspaceId(), entityId, documentId, instanceId);
    }

    public void releaseEditingPresence(int workspaceId, int entityId, int documentId, UUID instanceId)
            throws SQLException, DocumentNotFoundException {
        assertAccessibleWorkspace(workspaceId);
        validateDocument(workspaceId, entityId, documentId);
        // The release call takes no workspace id; the workspace is used only for the access and
        // ownership checks above.
        getDocumentEditingPresenceService().releasePresence(documentId, getContext().getUsername(), instanceId);
    }

    public void releaseEditingPresence(int entityId, int documentId, UUID instanceId)
            throws SQLException, DocumentNotFoundException {
        // Context-workspace variant of the release; the same access and ownership checks apply.
        releaseEditingPresence(getContext().getWorkspaceId(), entityId, documentId, instanceId);
    }

    // ------------------------------------------------------------------
    // Access checks
    // ------------------------------------------------------------------

    /**
     * Verifies the current user may act on {@code documentId}: the workspace must be accessible, the
     * document must belong to the given entity, and its latest version must not be archived. Throws
     * {@link DocumentNotFoundException} when the document or its version is missing or archived.
     */
    public void assertDocumentAvailable(int workspaceId, int entityId, int documentId)
            throws SQLException, DocumentNotFoundException {
        // Three checks in sequence, each throwing on failure: workspace access (403), entity
        // ownership, then the latest version's status.
        assertAccessibleWorkspace(workspaceId);
        validateDocument(workspaceId, entityId, documentId);
        // Here a missing latest version is a DocumentNotFoundException, whereas getDocumentCommon
        // reports the same case as IllegalArgumentException.
        NextGenDocumentVersionRepository.NextgenDocumentVersionWithScoringFlag versionWithFlag =
                getNextGenDocumentVersionRepository()
                        .getLatestDocumentVersion(documentId)
                        .orElseThrow(() -> new DocumentNotFoundException(DOCUMENT_VERSION_NOT_FOUND + documentId));
        // Only the latest version's status is consulted; older archived versions do not block
        // access.
        if (versionWithFlag.version().getStatus() == DocumentEditorStatusType.ARCHIVED) {
            throw new DocumentNotFoundException("Document is archived: " + documentId);
        }
    }

    // ------------------------------------------------------------------
    // DocumentEditor read pipeline
    // ------------------------------------------------------------------

    protected DocumentEditor buildDocument(int documentId, NextgenDocument document,
                                           NextgenDocumentVersion version, boolean hasScoringData) {
        // Context-workspace overload; the explicit form lets saveDocument and content writes build
        // the view for the workspace they were given.
        return buildDocument(getContext().getWorkspaceId(), documentId, document, version, hasScoringData);
    }

    protected DocumentEditor buildDocument(int workspaceId, int documentId, NextgenDocument document,
                                           NextgenDocumentVersion version, boolean hasScoringData) {
        // Read once and passed to the presence lookup, which gets the same username the lock check
        // uses.
        String username = getContext().getUsername();
        // isLockedByAppUser holds the lock service's verdict for the stored locked flag and
        // updatedBy against the current user; it feeds both lock flags below.
        boolean isLockedByAppUser = getDocumentLockService().isEntityLockedByAnotherUser(
                document.getLocked(), document.getUpdatedBy(), username);

        List<ActiveEditor> activeEditors;
        boolean isLockedByAnotherUser;
        boolean stateDetermined;
        try {
            List<NextgenDocumentEditingPresence> activePresence =
                    getDocumentEditingPresenceService().getActiveEditors(documentId, username);
            activeEditors = activePresence.stream()
                    .map(presence -> ActiveEditor.builder()
                            .email(presence.getUsername())
                            .startedAt(presence.getStartedAt())
                            .lastSeenAt(presence.getLastSeenAt())
                            .build())
                    .toList();
            // Either signal locks the document: e.g. app lock result false and one presence row
            // gives true; false and an empty list gives false.
            isLockedByAnotherUser = isLockedByAppUser || !activePresence.isEmpty();
            stateDetermined = true;
        } catch (Exception e) {
            // A presence lookup failure must not fail the read: treat the document as locked by
            // another user and mark the state as undetermined.
            log.warn("Could not determine presence for documentId={}: {}", documentId, e.getMessage());
            // Fails closed: an empty editor list with the lock flag forced true, so clients treat
            // the document as read-only until presence can be read.
            activeEditors = List.of();
            isLockedByAnotherUser = true;
            stateDetermined = false;
        }

        // The content size counts UTF-8 bytes, not characters: "héllo" is 6 bytes. It is used only
        // when the version carries no stored file size.
        Long contentSizeInBytes = version.getContent() != null
                ? (long) version.getContent().getBytes(StandardCharsets.UTF_8).length
                : null;

        DocumentEditor documentEditor = DocumentEditor.builder()
                .id(documentId)
                .versionId(version.getId())
                .title(document.getName())
                .content(version.getContent())
                .status(version.getStatus())
                .source(DocumentEditorSourceEnum.valueOf(version.getSourceReference()))
                .createdAt(document.getCreationDate().atOffset(ZoneOffset.UTC))
                .createdBy(document.getCreatedBy())
                .lastUpdatedAt(version.getLastModifiedAt().atOffset(ZoneOffset.UTC))
                .lastUpdatedBy(version.getLastModifiedBy())
                .isLockedByAnotherUser(isLockedByAnotherUser)
                .isLockedByAppUser(isLockedByAppUser)
                .isLockedBy(resolveLockedBy(document.getUpdatedBy(), activeEditors))
                .convertedBy(document.getConvertedToVtEditorBy())
                .convertedAt(document.getConvertedToVtEditorAt())
                .activeEditors(activeEditors)
                .stateDetermined(stateDetermined)
                .hasScoringData(hasScoringData)
                .fileSizeInBytes(version.getFileSize() != null
                        ? version.getFileSize()
                        : contentSizeInBytes)
                .build();

        // Word count is only attempted for versions flagged with scoring data; a parse failure is
        // logged and leaves wordCount unset instead of failing the read.
        if (hasScoringData) {
            try {
                DocumentAnalysis docAnalysis = DocumentAnalysis.mapRecordToDocumentAnalysis(document.getAnalysis().data());
                documentEditor.setWordCount(docAnalysis.getSentenceStatistics().getWordCount());
            } catch (Exception e) {
                log.warn("Could not extract wordCount for documentId {}: {}", documentId, e.getMessage());
            }
        }
        return documentEditor;
    }

    // ------------------------------------------------------------------
    // Export HTML -> DOCX
    // ------------------------------------------------------------------

    public void exportHtmlToDocx(String title, String html, Integer documentId, Integer entityId,
                                 HttpServletResponse response) {
        // Delegates with a null templateId, so this overload always takes the plain HTML-to-DOCX
        // path.
        exportHtmlToDocx(title, html, documentId, entityId, null, response);
    }

    /**
     * Export {@code html} to a {@code .docx} download. A null {@code templateId} uses the plain
     * conversion; otherwise the content is generated into the template DOCX
     * (see {@link TemplateDocxGeneratorService}).
     */
    public void exportHtmlToDocx(String title, String html, Integer documentId, Integer entityId,
                                 Integer templateId, HttpServletResponse response) {
        try {
            // The workspace comes from the request context, not from documentId; it scopes image
            // inlining and is written into the metadata.
            int workspaceId = getContext().getWorkspaceId();
            // Inline stored editor images as base64 data URIs so they render in the exported
            // document, then lift writer's-notes comments and graphics out of the html before
            // conversion and embed them back into the generated package.
            String htmlWithInlinedImages = getDocumentEditorImageService().inlineImagesAsBase64(html, workspaceId);
            WritersNotesCommentEmbedder.ExtractedComments writersComments =
                    WritersNotesCommentEmbedder.extract(htmlWithInlinedImages);
            GraphicDocxEmbedder.ExtractedGraphics graphics = GraphicDocxEmbedder.extract(writersComments.html());
            WordprocessingMLPackage wordMLPackage = buildExportPackage(graphics.html(), templateId);
            // Embedding runs on the finished package: graphics first, then writer's-notes
            // comments.
            GraphicDocxEmbedder.embed(wordMLPackage, graphics);
            WritersNotesCommentEmbedder.embed(wordMLPackage, writersComments);

            // Metadata written as custom document properties on the exported package.
            Map<String, String> props = new LinkedHashMap<>();
            if (documentId != null) {
                props.put("vt-metadata-documentId", String.valueOf(documentId));
                // The version this export was generated from.
                getNextGenDocumentVersionRepository().getLatestDocumentVersion(documentId).ifPresent(
                        versionWithFlag -> props.put("vt-metadata-versionId",
                                String.valueOf(versionWithFlag.version().getId())));
            }
            // entityType, documentName and workspaceId are always written; documentId and entityId
            // only when given.
            props.put("vt-metadata-entityType", getExportEntityType(documentId));
            if (entityId != null) {
                props.put("vt-metadata-entityId", String.valueOf(entityId));
            }
            props.put("vt-metadata-documentName", title);
            props.put("vt-metadata-workspaceId", String.valueOf(workspaceId));
            getDocxCustomPropertyWriterService().writeProperties(wordMLPackage, props);

            // Headers are set before the output stream is opened, because the servlet response
            // ignores header changes once the body is committed.
            response.setContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            // An ASCII title like "Plan" gives an attachment disposition with filename
            // "Plan.docx"; see attachmentDisposition for the non-ASCII case.
            response.setHeader("Content-Disposition", attachmentDisposition(title + ".docx"));
            // The raw title is also sent in a separate "title" header.
            response.setHeader("title", title);

            // The stream is closed by try-with-resources after the package is saved and flushed.
            try (OutputStream out = response.getOutputStream()) {
                Docx4J.save(wordMLPackage, out, 1);
                out.flush();
            }
        } catch (DocumentTemplateNotFoundException | DocumentTemplateValidationException e) {
            // Template errors are rethrown unchanged rather than wrapped.
            throw e;
        } catch (Exception e) {
            // Every other failure, including an IO error while writing the response, is logged and
            // wrapped as IllegalStateException.
            log.warn("Error in exportToDocx: {}", e.getMessage());
            throw new IllegalStateException("Error in exportToDocx", e);
        }
    }

    /**
     * Builds the export package: plain html-to-docx when {@code templateId} is null, else the html
     * generated into the template DOCX, after marking the template as used.
     */
    private WordprocessingMLPackage buildExportPackage(String html, Integer templateId) throws Docx4JException {
        // A null templateId never touches the template services, so editors that return null from
        // both getters stay on this path.
        if (templateId == null) {
            return DocumentEditorUtil.createDocxFromHtml(html, true);
        }
        byte[] templateBytes = getDocumentTemplateService().getTemplateContent(templateId);
        // The template is marked used before generation, so a template counts as used even if
        // generateFromTemplate then fails.
        getDocumentTemplateService().markTemplateUsed(templateId);
        return getTemplateDocxGeneratorService().generateFromTemplate(templateBytes, html);
    }

    // ------------------------------------------------------------------
    // Archive
    // ------------------------------------------------------------------

    public void archiveDocument(int documentId) {
        // Archives by document id with the current username; no validateDocument, access or lock
        // check runs here, so any such checks rest with the caller.
        getNextGenDocumentVersionRepository().archiveDocumentVersion(getContext().getUsername(), documentId);
    }

    // ------------------------------------------------------------------
    // Save new document (metadata + first version + entity link)
    // ------------------------------------------------------------------

    @Transactional
    protected DocumentEditor saveDocument(String createdByUsername, String title, String cleanedHtml,
                                          byte[] bytes, long fileSize, String checksum, int entityId,
                                          DocumentEditorSourceEnum source) throws IOException, Docx4JException {
        // Context-workspace overload; all arguments are passed through unchanged.
        return saveDocument(getContext().getWorkspaceId(), createdByUsername, title, cleanedHtml, bytes,
                fileSize, checksum, entityId, source);
    }

    @Transactional
    protected DocumentEditor saveDocument(int workspaceId, String createdByUsername, String title, String cleanedHtml,
                                          byte[] bytes, long fileSize, String checksum, int entityId,
                                          DocumentEditorSourceEnum source) throws IOException, Docx4JException {
        // With no uploaded bytes, DOCX bytes are generated from the HTML so the document row
        // always gets binary content.
        if (bytes == null) {
            bytes = DocumentEditorUtil.convertHtmlToDocxBytes(cleanedHtml);
        }

        // ADDIN saves are typed as Word; every other source is typed as HTML.
        FileTypeUtils.DocType fileType = source == DocumentEditorSourceEnum.ADDIN
                ? FileTypeUtils.DocType.Word : FileTypeUtils.DocType.HTML;
        // FileSourceEnum.valueOf(source.name()) needs a FileSourceEnum constant with the same name
        // as the editor source, or it throws and the transaction does not complete.
        NextgenDocument nextgenDocument = getNextgenDocumentRepository().createSaveNewNextgenDocument(
                createdByUsername, title, bytes, FileSourceEnum.valueOf(source.name()), fileType);

        // Images stored during conversion without a document id are linked now that the id exists;
        // the returned HTML, not cleanedHtml, becomes the stored content.
        String cleanedHtmlWithImages = getDocumentEditorImageService()
                .linkOrphanedImagesToDocument(cleanedHtml, nextgenDocument.getId(), workspaceId);

        // A new document always starts at version number 1 with no version comment, recording the
        // given fileSize and checksum as-is.
        NextgenDocumentVersion nextgenDocumentVersion = getNextGenDocumentVersionRepository()
                .createSaveNewNextGenDocumentVersion(nextgenDocument.getId(), 1, cleanedHtmlWithImages, null,
                        createdByUsername, fileSize, checksum, source);

        // The entity link comes last, once the document and version ids exist, inside the same
        // transaction.
        associateDocumentToEntity(workspaceId, entityId, nextgenDocument.getId());

        // A freshly saved document has no analysis, so hasScoringData is false and no word count
        // is attempted.
        return buildDocument(workspaceId, nextgenDocument.getId(), nextgenDocument, nextgenDocumentVersion, false);
    }

    /** Marks a freshly-saved document as queued for analysis. */
    public String startDocumentAnalysis(String username, Integer workspaceId, NextgenDocument nextgenDocument,
                                        Integer entityId, EntityTypeEnum entityType, String content) {
        // Defaults the queue file source to VT_EDITOR.
        return startDocumentAnalysis(username, workspaceId, nextgenDocument, entityId, entityType, content,
                DocumentEditorSourceEnum.VT_EDITOR);
    }

    /** Source-explicit variant of {@link #startDocumentAnalysis(String, Integer, NextgenDocument, Integer, EntityTypeEnum, String)}. */
    public String startDocumentAnalysis(String username, Integer workspaceId, NextgenDocument nextgenDocument,
                                        Integer entityId, EntityTypeEnum entityType, String content,
                                        DocumentEditorSourceEnum source) {
        // A random UUID per call; it keys the queue row, the ownership claim and the notification,
        // and is returned so the caller can follow the flow.
        String flowId = UUID.randomUUID().toString();
        // Claim the flow for the saving user before it is queued or any notification is published.
        getFlowOwnershipService().claimMinted(flowId, username, workspaceId);

        FileUploadDTO fileUploadDTO = FileUploadDTO.builder()
                .fileName(nextgenDocument.getName())
                .hash(DocumentEditorUtil.sha256Hex(content))
                .fileSourceEnum(FileSourceEnum.valueOf(source.name()))
                .build();

        // The queue row is created in QUEUED status carrying the flow id, entity id and entity
        // type.
        DocumentQueue documentQueue = getDocumentQueueRepository().createSaveNewNextGenDocument(fileUploadDTO,
                username, nextgenDocument.getId(), workspaceId, entityId, entityType,
                DocumentQueueProcessingStatusEnum.QUEUED, flowId);

        // Needs the saved queue row, so it must follow the create call above.
        getDocumentQueueStatusService().createQueueStatusForDocument(documentQueue);

        // The notification goes to the saving user only; the stored hash is trimmed before use,
        // and the two null IndexFile fields are left unset.
        getDocumentQueueNotificationService().notifyDocumentQueued(
                NotificationRecipients.forSingleUser(username),
                new IndexFile(null, documentQueue.getHash().trim(), documentQueue.getName(), null),
                flowId);

        return flowId;
    }

    /**
     * Links the generic {@code nextgen_document} to the editor's entity. Implemented by each concrete editor.
     */
    protected abstract void associateDocumentToEntity(int workspaceId, int entityId, int documentId);

    // ------------------------------------------------------------------
    // Save/update content version
    // ------------------------------------------------------------------

    @Transactional
    public DocumentEditor updateDocumentContentCommon(int documentId, String title, String content, String versionComment)
            throws DocumentLockedException, SQLException, IOException, Docx4JException {
        // Passes no based-on version with source VT_EDITOR; by the gate below, such a write is
        // rejected as stale for every entity type except UNLINKED.
        return updateDocumentContentCommon(documentId, title, content, versionComment,
                DocumentEditorSourceEnum.VT_EDITOR);
    }

    @Transactional
    public DocumentEditor updateDocumentContentCommon(int documentId, String title, String content, String versionComment,
                                                      Integer basedOnVersionId)
            throws DocumentLockedException, SQLException, IOException, Docx4JException {
        // The id is turned into a string so the gate's parseVersionId can read it back, e.g. 17
        // becomes "17" and parses to 17; null stays null.
        String versionId = basedOnVersionId == null ? null : basedOnVersionId.toString();
        return updateDocumentContentCommon(getContext().getWorkspaceId(), documentId, title, content,
                versionComment, DocumentEditorSourceEnum.VT_EDITOR, versionId);
    }

    @Transactional
    public DocumentEditor updateDocumentContentCommon(int documentId, String title, String content, String versionComment,
                                                      DocumentEditorSourceEnum source)
            throws DocumentLockedException, SQLException, IOException, Docx4JException {
        // Context-workspace overload with an explicit source and no based-on version.
        return updateDocumentContentCommon(getContext().getWorkspaceId(), documentId, title, content, versionComment, source);
    }

    /**
     * @param workspaceId workspace that owns the document
     */
    @Transactional
    public DocumentEditor updateDocumentContentCommon(int workspaceId, int documentId, String title, String content,
                                                      String versionComment, DocumentEditorSourceEnum source)
            throws DocumentLockedException, SQLException, IOException, Docx4JException {
        // Passes a null versionId, so for a linked editor only an ADDIN source can pass the
        // version gate.
        return updateDocumentContentCommon(workspaceId, documentId, title, content, versionComment, source, null);
    }

    /**
     * Optimistic version gate: for a linked document, a write based on a version other than the
     * latest is rejected with {@link DocumentConflictException}. A VT editor write that declares no
     * based-on version is rejected as well.
     */
    @Transactional
    public DocumentEditor updateDocumentContentCommon(int workspaceId, int documentId, String title, String content,
                                                      String versionComment, DocumentEditorSourceEnum source,
                                                      String versionId)
            throws DocumentLockedException, SQLException, IOException, Docx4JException {
        // The current username stamps the new version and is what the lock check compares against.
        String username = getContext().getUsername();
        // The DOCX conversion runs before any check, so HTML that cannot be converted fails the
        // call before lock or version checks are made.
        byte[] docxBytes = DocumentEditorUtil.convertHtmlToDocxBytes(content);

        // Fetched by id only; this path does no entity or workspace ownership check of its own.
        NextgenDocument nextgenDocument = getNextgenDocumentRepository().fetchNextgenDocument(documentId);

        // Add-in writes skip the app lock check.
        boolean bypassLock = source == DocumentEditorSourceEnum.ADDIN;
        // Both supported sources are version-gated; for linked editors any other source was
        // rejected just above.
        boolean enforceVersionLock = source == DocumentEditorSourceEnum.ADDIN
                || source == DocumentEditorSourceEnum.VT_EDITOR;

        // Example: a linked editor receiving any source other than ADDIN or VT_EDITOR fails here;
        // an UNLINKED editor accepts any source and skips all conversion and version checks.
        if (getEntityType() != EntityTypeEnum.UNLINKED
                && source != DocumentEditorSourceEnum.ADDIN
                && source != DocumentEditorSourceEnum.VT_EDITOR) {
            throw new IllegalArgumentException("Unsupported source for a content write: " + source);
        }

        if (bypassLock && getEntityType() != EntityTypeEnum.UNLINKED) {
            // A non-null conversion time is the only signal checked; the conflict response carries
            // who converted the document and when.
            if (nextgenDocument.getConvertedToVtEditorAt() != null) {
                // The document was converted to the VT editor; add-in writes are rejected.
                throw new DocumentConflictException(
                        DocumentConflictErrorCode.DOCUMENT_CONVERTED_TO_VT_EDITOR,
                        new DocumentConflictErrorResponse.ConversionDetails(
                                nextgenDocument.getConvertedToVtEditorBy(),
                                nextgenDocument.getConvertedToVtEditorAt()));
            }
        }

        if (enforceVersionLock && getEntityType() != EntityTypeEnum.UNLINKED) {
            // The latest version is required for the gate; its absence is an
            // IllegalArgumentException rather than a conflict.
            NextgenDocumentVersion latest = getNextGenDocumentVersionRepository()
                    .getLatestDocumentVersion(documentId)
                    .map(NextGenDocumentVersionRepository.NextgenDocumentVersionWithScoringFlag::version)
                    .orElseThrow(() -> new IllegalArgumentException(DOCUMENT_VERSION_NOT_FOUND + documentId));
            // A blank or non-numeric id such as "abc" parses to null and is treated exactly like
            // no declared version.
            Integer declaredVersionId = parseVersionId(versionId);
            // A declared version must be the latest. Without one, a VT editor write is rejected
            // while an add-in write goes through.
            boolean staleOrUndetermined = (declaredVersionId != null)
                    ? !declaredVersionId.equals(latest.getId())
                    : source == DocumentEditorSourceEnum.VT_EDITOR;
            if (staleOrUndetermined) {
                // The conflict response carries the latest version's id, author and UTC
                // modification time so the client can show what it missed.
                throw new DocumentConflictException(
                        DocumentConflictErrorCode.DOCUMENT_VERSION_STALE,
                        new DocumentConflictErrorResponse.StaleVersionDetails(
                                latest.getId(),
                                latest.getLastModifiedBy(),
                                latest.getLastModifiedAt().atOffset(ZoneOffset.UTC)));
            }
        }

        // ADDIN writes skip this check entirely; all other sources are refused when the lock
        // service reports a lock by another user.
        if (!bypassLock
                && getDocumentLockService().isEntityLockedByAnotherUser(
                        nextgenDocument.getLocked(), nextgenDocument.getUpdatedBy(), username)) {
            throw new DocumentLockedException(String.format(LOCK_DELETE_ERROR_MESSAGE, nextgenDocument.getUpdatedBy()));
        }

        // Delete stored images no longer referenced by the new content.
        getDocumentEditorImageService().deleteImagesRemovedFromDocument(content, documentId, workspaceId);

        // Checksum and size are both computed from the HTML content, not from the DOCX bytes saved
        // on the document row.
        String checksum = DocumentEditorUtil.sha256Hex(content);
        long fileSize = (long) content.getBytes(StandardCharsets.UTF_8).length;

        // The next number is the highest existing number plus one, e.g. latest 3 gives version 4;
        // no existing version is an IllegalArgumentException.
        Optional<Integer> latestVersion = getNextGenDocumentVersionRepository().getLatestVersionNumber(documentId);
        if (latestVersion.isEmpty()) {
            throw new IllegalArgumentException(DOCUMENT_VERSION_NOT_FOUND + documentId);
        }
        NextgenDocumentVersion documentVersion = getNextGenDocumentVersionRepository()
                .createSaveNewNextGenDocumentVersion(documentId, latestVersion.get() + 1, content,
                        versionComment, username, fileSize, checksum, source);

        // The document row takes the new title and DOCX bytes, and the returned row is the one
        // used to build the response.
        NextgenDocument doc = getNextgenDocumentRepository().updateNameAndContent(documentId, title, docxBytes);

        // A new content version invalidates cached extractions for the document; best-effort.
        try {
            // Invalidation failures are logged only, so the saved version is kept even if cached
            // extractions stay stale.
            getExtractionReuseGate().invalidateForDocument(documentId, workspaceId);
        } catch (Exception e) {
            log.warn("Could not invalidate cached extractions for documentId={}: {}", documentId, e.getMessage());
        }

        // The response is built from the new version with hasScoringData false, since the fresh
        // content has not been analysed yet.
        return buildDocument(workspaceId, documentId, doc, documentVersion, false);
    }

    // ------------------------------------------------------------------
    // Change document source
    // ------------------------------------------------------------------

    @Transactional
    public DocumentEditor updateDocumentSourceCommon(int entityId, int documentId, DocumentEditorSourceEnum newSource)
            throws DocumentLockedException, DocumentNotFoundException {
        String username = getContext().getUsername();

        // Unlike content writes, this path validates entity ownership through validateDocument
        // before doing anything else.
        NextgenDocument doc = validateDocument(entityId, documentId);
        // Only the app lock is checked here; presence and the optimistic version gate play no part
        // in a source change.
        if (getDocumentLockService().isEntityLockedByAnotherUser(doc.getLocked(), doc.getUpdatedBy(), username)) {
            throw new DocumentLockedException(String.format(LOCK_DELETE_ERROR_MESSAGE, doc.getUpdatedBy()));
        }

        NextgenDocumentVersion latest = getNextGenDocumentVersionRepository().getLatestDocumentVersion(documentId)
                .map(NextGenDocumentVersionRepository.NextgenDocumentVersionWithScoringFlag::version)
                .orElseThrow(() -> new IllegalArgumentException(DOCUMENT_VERSION_NOT_FOUND + documentId));
        // Changing to the source the latest version already has is refused, so each call adds
        // exactly one version with a different source.
        if (newSource == DocumentEditorSourceEnum.valueOf(latest.getSourceReference())) {
            throw new IllegalArgumentException(SOURCE_UNCHANGED + newSource);
        }

        // Record the conversion to the VT editor; later add-in content writes are rejected.
        if (newSource == DocumentEditorSourceEnum.VT_EDITOR) {
            getNextgenDocumentRepository().markConvertedToVtEditor(documentId, username, OffsetDateTime.now());
            doc = validateDocument(entityId, documentId);
        }

        // Same numbering rule as content writes: latest number plus one.
        int nextVersionNumber = getNextGenDocumentVersionRepository().getLatestVersionNumber(documentId)
                .orElseThrow(() -> new IllegalArgumentException(DOCUMENT_VERSION_NOT_FOUND + documentId)) + 1;

        // The new version copies the latest content unchanged; only source, version comment and
        // version number differ.
        String content = latest.getContent();
        long fileSize = content.getBytes(StandardCharsets.UTF_8).length;
        String checksum = DocumentEditorUtil.sha256Hex(content);

        // The version comment records the new source, e.g. "Source updated to VT_EDITOR".
        NextgenDocumentVersion saved = getNextGenDocumentVersionRepository().createSaveNewNextGenDocumentVersion(
                documentId, nextVersionNumber, content, "Source updated to " + newSource,
                username, fileSize, checksum, newSource);

        return buildDocument(documentId, doc, saved, false);
    }

    // ------------------------------------------------------------------
    // Per-editor fetch hook
    // ------------------------------------------------------------------

    /**
     * Resolves the generic {@link NextgenDocument} for {@code documentId} in {@code workspaceId},
     * verifying it belongs to {@code entityId}; throws {@link DocumentNotFoundException} otherwise.
     */
    protected abstract NextgenDocument validateDocument(int workspaceId, int entityId, int documentId)
            throws DocumentNotFoundException;

    protected NextgenDocument validateDocument(int entityId, int documentId) throws DocumentNotFoundException {
        // Context-workspace overload used by the read and list paths.
        return validateDocument(getContext().getWorkspaceId(), entityId, documentId);
    }

    /** Returns absent when the document is missing/unlinked, or its latest version is archived. */
    protected Optional<DocumentEditor> getDocumentOptional(int entityId, int documentId) {
        NextgenDocument doc;
        try {
            // A missing or unlinked document yields an empty result instead of an exception,
            // letting list callers skip it silently.
            doc = validateDocument(entityId, documentId);
        } catch (DocumentNotFoundException e) {
            return Optional.empty();
        }
        Optional<NextGenDocumentVersionRepository.NextgenDocumentVersionWithScoringFlag> docVersion =
                getNextGenDocumentVersionRepository().getLatestDocumentVersion(documentId);
        // An archived latest version hides the document; a document with no version at all is also
        // empty, because the map below has nothing to map.
        if (docVersion.isPresent() && docVersion.get().version().getStatus() == DocumentEditorStatusType.ARCHIVED) {
            return Optional.empty();
        }
        return docVersion.map(versionWithFlag -> buildDocument(documentId, doc, versionWithFlag.version(),
                versionWithFlag.hasScoringData()));
    }

    /**
     * The app lock owner when set; otherwise the earliest-started active editor with an email, or null.
     */
    private String resolveLockedBy(String appLockOwner, List<ActiveEditor> activeEditors) {
        // An app lock owner always wins; presence is consulted only when updatedBy is null.
        if (appLockOwner != null) {
            return appLockOwner;
        }
        // Among editors with an email, the earliest startedAt wins and null start times sort last:
        // with A started 10:00 and B 09:00, B is returned.
        return activeEditors.stream()
                .filter(editor -> editor.getEmail() != null)
                .min(Comparator.comparing(ActiveEditor::getStartedAt,
                        Comparator.nullsLast(Comparator.naturalOrder())))
                .map(ActiveEditor::getEmail)
                .orElse(null);
    }

    // ------------------------------------------------------------------
    // Document list paging
    // ------------------------------------------------------------------

    /**
     * Resolves a list of document ids, drops the ones that fail validation, orders them by creation
     * date and optionally slices one page. {@code pageSize} null returns the whole list.
     */
    protected List<DocumentEditor> listDocumentsCommon(int entityId, Integer page, Integer pageSize,
                                                       List<Integer> documentEditorIds) {
        // Default ordering is by creation date, oldest first, then id.
        return listDocumentsCommon(entityId, page, pageSize, documentEditorIds, createdAtComparator());
    }

    protected List<DocumentEditor> listDocumentsCommon(int entityId, Integer page, Integer pageSize,
                                                       List<Integer> documentEditorIds, Comparator<DocumentEditor> comparator) {
        // Each id costs a validateDocument call and a version lookup; invalid or archived ids are
        // dropped, and the whole list is sorted before paging.
        List<DocumentEditor> all = documentEditorIds.stream()
                .map(id -> getDocumentOptional(entityId, id))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .sorted(comparator)
                .toList();
        if (pageSize == null) {
            return all;
        }
        // A null or negative page becomes 0 and a size below 1 becomes 1, e.g. page -2 with size 0
        // reads page 0 with size 1.
        int normalizedPage = Math.max(0, page == null ? 0 : page);
        int normalizedSize = Math.max(1, pageSize);
        int total = all.size();
        int fromIndex = normalizedPage * normalizedSize;
        // Example with 25 documents and size 10: page 2 returns items 20 to 24, while page 3
        // starts at 30 and returns an empty list.
        if (fromIndex >= total) {
            return List.of();
        }
        int toIndex = Math.min(fromIndex + normalizedSize, total);
        // subList returns a view of the list built above rather than a copy.
        return all.subList(fromIndex, toIndex);
    }

    /**
     * Lists documents in the requested order, applied before paging so every page shares one
     * ordering. {@code sortBy == null} uses {@link #DEFAULT_DOCUMENT_LIST_SORT}.
     *
     * <p>{@code outlineOrderIndexes} yields document id → outline position and is only resolved for
     * {@code OUTLINE}. Documents without an outline position sort after those with one.
     */
    protected List<DocumentEditor> listDocumentsSorted(int entityId, Integer page, Integer pageSize,
                                                       List<Integer> documentEditorIds,
                                                       DocumentListSortEnum sortBy,
                                                       Supplier<Map<Integer, Integer>> outlineOrderIndexes) {
        // A null sort falls back to CREATED_AT.
        DocumentListSortEnum resolved = sortBy == null ? DEFAULT_DOCUMENT_LIST_SORT : sortBy;
        // The supplier is invoked only for OUTLINE, so other sorts never pay for resolving outline
        // positions.
        Map<Integer, Integer> orderIndexByDocumentId = resolved == DocumentListSortEnum.OUTLINE
                ? outlineOrderIndexes.get()
                : Map.of();
        List<DocumentEditor> documents = listDocumentsCommon(entityId, page, pageSize, documentEditorIds,
                comparatorFor(resolved, orderIndexByDocumentId));
        // Stamped for every sort; only non-null for OUTLINE documents that have an outline position.
        documents.forEach(document -> document.setOutlineOrderIndex(
                orderIndexByDocumentId.get(document.getId())));
        return documents;
    }

    /**
     * The comparator for a sort mode.
     */
    private Comparator<DocumentEditor> comparatorFor(DocumentListSortEnum sortBy, Map<Integer, Integer> orderIndexByDocumentId) {
        // A switch expression with no default: a new DocumentListSortEnum constant must get a case
        // here or this method will no longer compile.
        return switch (sortBy) {
            case OUTLINE -> outlineThenTitleComparator(orderIndexByDocumentId);
            case TITLE -> titleComparator();
            case CREATED_AT -> createdAtComparator();
        };
    }

    /**
     * Outline position (unmapped last), then title, then id.
     */
    private Comparator<DocumentEditor> outlineThenTitleComparator(Map<Integer, Integer> orderIndexByDocumentId) {
        // Unmapped documents take Integer.MAX_VALUE and sort after every mapped one: positions
        // {7:0, 3:1} order 7, 3, then the rest by title.
        return Comparator.comparingInt(
                        (DocumentEditor document) -> orderIndexByDocumentId.getOrDefault(document.getId(), Integer.MAX_VALUE))
                .thenComparing(titleComparator());
    }

    /**
     * Title order, case-insensitive with null titles last, then id so documents sharing a title keep
     * a fixed order.
     */
    private Comparator<DocumentEditor> titleComparator() {
        // Case-insensitive comparison puts "alpha" and "Alpha" level, so the id tiebreak alone
        // fixes their order.
        return Comparator.comparing(DocumentEditor::getTitle,
                        Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))
                .thenComparingInt(DocumentEditor::getId);
    }

    /**
     * Ascending {@code createdAt} with nulls last, then id.
     */
    private Comparator<DocumentEditor> createdAtComparator() {
        // Ascending creation date with nulls last; the id tiebreak keeps pages stable when dates
        // match.
        return Comparator.comparing(DocumentEditor::getCreatedAt, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparingInt(DocumentEditor::getId);
    }

    // ------------------------------------------------------------------
    // Title validation + duplicate detection
    // ------------------------------------------------------------------

    protected String validateTitleCommon(String title) {
        // Delegates unchanged to DocumentTitleRules.validate and returns its result.
        return DocumentTitleRules.validate(title);
    }

    /**
     * Attachment {@code Content-Disposition} header value; non-ASCII file names are encoded as UTF-8.
     */
    private static String attachmentDisposition(String fileName) {
        // ASCII names use a plain filename parameter; e.g. "Résumé.docx" cannot be encoded in
        // ASCII and goes out as a UTF-8 encoded filename* parameter.
        if (StandardCharsets.US_ASCII.newEncoder().canEncode(fileName)) {
            return ContentDisposition.attachment().filename(fileName).build().toString();
        }
        return ContentDisposition.attachment().filename(fileName, StandardCharsets.UTF_8).build().toString();
    }

    /** True when another document in the list has a title equal to {@code trimmedTitle} after trimming. */
    protected boolean hasDuplicateTitle(int entityId, List<Integer> documentEditorIds, String trimmedTitle,
                                        Integer excludeDocumentId) {
        // Loads full views for every id, through the same validation as listing, so archived and
        // invalid documents never count as duplicates.
        List<DocumentEditor> all = documentEditorIds.stream()
                .map(id -> getDocumentOptional(entityId, id))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();
        // Matching is case-sensitive and trims only the stored title, so trimmedTitle must already
        // be trimmed: stored " Plan " matches "Plan", but "plan" does not.
        return all.stream()
                .filter(doc -> excludeDocumentId == null || doc.getId() != excludeDocumentId.intValue())
                .map(DocumentEditor::getTitle)
                .filter(Objects::nonNull)
                .anyMatch(existing -> existing.trim().equals(trimmedTitle));
    }

    // ------------------------------------------------------------------
    // Get latest / versions / specific version
    // ------------------------------------------------------------------

    public DocumentEditor getDocumentCommon(int entityId, int documentId) throws DocumentNotFoundException {
        // Ownership is checked first, so an unknown or unlinked document gives
        // DocumentNotFoundException before any version lookup.
        NextgenDocument doc = validateDocument(entityId, documentId);
        Optional<NextGenDocumentVersionRepository.NextgenDocumentVersionWithScoringFlag> versionWithFlag =
                getNextGenDocumentVersionRepository().getLatestDocumentVersion(documentId);
        // Unlike getDocumentOptional, an archived latest version is still returned here; only a
        // missing version fails.
        if (versionWithFlag.isEmpty()) {
            throw new IllegalArgumentException(DOCUMENT_VERSION_NOT_FOUND + documentId);
        }
        DocumentEditor documentEditor = buildDocument(documentId, doc, versionWithFlag.get().version(), versionWithFlag.get().hasScoringData());

        // Expose the user's active flow id for this document, if any.
        getDocumentQueueRepository()
                .findActiveFlowIdByNextgenDocumentId(documentId, getContext().getUsername())
                .ifPresent(documentEditor::setFlowId);

        return documentEditor;
    }

    public List<DocumentEditor> getDocumentVersionsCommon(int entityId, int documentId) throws DocumentNotFoundException {
        NextgenDocument doc = validateDocument(entityId, documentId);
        // Every version of the document is returned; a null or empty list is treated as not found.
        List<NextgenDocumentVersion> versions = getNextGenDocumentVersionRepository().getAllDocumentVersions(documentId);
        if (versions == null || versions.isEmpty()) {
            throw new IllegalArgumentException(DOCUMENT_VERSION_NOT_FOUND + documentId);
        }
        // All historic views are built with hasScoringData false, so none of them carries a word
        // count.
        return versions.stream()
                .map(version -> buildDocument(documentId, doc, version, false))
                .toList();
    }

    public DocumentEditor getDocumentVersionCommon(int entityId, int documentId, int versionId)
            throws DocumentNotFoundException {
        NextgenDocument doc = validateDocument(entityId, documentId);
        Optional<NextGenDocumentVersionRepository.NextgenDocumentVersionWithScoringFlag> versionWithFlag =
                getNextGenDocumentVersionRepository().getDocumentVersionByIdAndDocId(versionId, documentId);
        if (versionWithFlag.isEmpty()) {
            throw new IllegalArgumentException("Document version not found: docId=" + documentId + ", versionId=" + versionId);
        }
        // A specific version keeps its own scoring flag, so a word count may be filled in for it.
        return buildDocument(documentId, doc, versionWithFlag.get().version(), versionWithFlag.get().hasScoringData());
    }

    // ------------------------------------------------------------------
    // Locking
    // ------------------------------------------------------------------

    public void lockDocument(int documentId, boolean lock) throws LockedException, SQLException {
        // Username and workspace come from the context; the second argument of updateLock is
        // passed as null, and the lock or unlock is decided by the lock flag.
        Context ctx = getContextManagerService().getContext();
        String username = ctx.getUsername();
        Integer workspaceId = ctx.getWorkspaceId();
        getDocumentLockService().updateLock(documentId, null, lock, username, workspaceId);
    }

    // ------------------------------------------------------------------
    // Per-editor abstractions
    // ------------------------------------------------------------------

    /** Creates a document editor entry from an uploaded file. */
    public abstract DocumentEditor createUploadedDocument(int workspaceId, int entityId, String createdByUsername,
                                                          String title, byte[] bytes, DocumentEditorSourceEnum source)
            throws IOException, SQLException, Docx4JException;

    /**
     * Parses a client-supplied based-on version id; null when absent or non-numeric.
     */
    private static Integer parseVersionId(String versionId) {
        // Blank input, including whitespace only, counts as no declared version.
        if (StringUtils.isBlank(versionId)) {
            return null;
        }
        try {
            // Surrounding whitespace is allowed: " 12 " parses to 12, while "12a" fails and
            // returns null like an absent version.
            return Integer.parseInt(versionId.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
