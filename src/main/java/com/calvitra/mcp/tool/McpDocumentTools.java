/*
 * Exposes document upload operations as MCP tools for an authenticated user.
 * initializeDocumentUploads registers a batch of files as one upload flow and returns a FileUpload
 * id for each file. For each file, getUploadToken then mints a short-lived token and stores an
 * upload session, so the client can POST chunks over plain HTTP. addDocumentFile and
 * uploadDocumentChunk instead carry base64 bytes inside the tool call. Every path resolves the
 * user, workspace and destination through McpResolverService and queues files through
 * DocumentQueueServiceManager. It then looks up the FileUpload row by documentQueueId to link each
 * queue entry to later chunk uploads.
 */
package com.calvitra.mcp.tool;

import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.documentstore.db.tables.pojos.FileUpload;
import com.calvitra.mcp.config.ConditionalOnMcpEnabled;
import com.calvitra.mcp.dto.McpAnalysisTarget;
import com.calvitra.mcp.dto.McpDocumentUploadResult;
import com.calvitra.mcp.dto.McpFileUploadRequest;
import com.calvitra.mcp.dto.McpInitBatchUploadResult;
import com.calvitra.mcp.dto.McpInitializedFileUpload;
import com.calvitra.mcp.dto.McpResolvedShredContext;
import com.calvitra.mcp.dto.McpUploadSession;
import com.calvitra.mcp.dto.McpUploadTokenResult;
import com.calvitra.mcp.dto.McpUploadedFile;
import com.calvitra.mcp.enums.McpSupportToken;
import com.calvitra.mcp.exception.McpInvalidContextException;
import com.calvitra.mcp.repository.McpSupportTokenRepository;
import com.calvitra.mcp.service.McpDocumentService;
import com.calvitra.mcp.service.McpResolverService;
import com.calvitra.mcp.service.McpSupportTokenService;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.queue.domain.DocumentCollectionResponseDTO;
import com.calvitra.queue.domain.DocumentsDTO;
import com.calvitra.queue.domain.FileUploadDTO;
import com.calvitra.queue.domain.InProgressUploadStatusDTO;
import com.calvitra.queue.domain.SaveChunkParameters;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.queue.domain.enums.FileUploadProcessTypeEnum;
import com.calvitra.queue.domain.mapping.FileDTOMapper;
import com.calvitra.queue.repository.DocumentQueueRepository;
import com.calvitra.queue.repository.FileUploadRepository;
import com.calvitra.queue.service.DocumentQueueService;
import com.calvitra.queue.service.DocumentQueueServiceManager;
import com.calvitra.queue.service.DocumentQueueUploadManager;
import com.calvitra.utils.ByteArrayMultipartFile;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.mcp.annotation.McpTool;
import org.springframework.ai.mcp.annotation.McpToolParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.util.unit.DataSize;
import org.springframework.web.multipart.MultipartFile;

@Service
@ConditionalOnMcpEnabled
@RequiredArgsConstructor
public class McpDocumentTools {

    /**
     * One lifetime serves two uses in getUploadToken: it is passed to mintUploadToken and it sets
     * the session expiry as now plus this value. The token and its session therefore end at about
     * the same time.
     */
    private static final Duration UPLOAD_TOKEN_TTL = Duration.ofMinutes(10);
    /**
     * Every chunk is wrapped with this generic content type whatever the real document type is, so
     * the type check relies on the file name alone.
     */
    private static final String CHUNK_CONTENT_TYPE = "application/octet-stream";

    /**
     * Holds a Spring size string, with "5MB" when the property is unset. It is parsed with
     * DataSize only when a token is returned, and it is reported as the largest allowed chunk.
     * DataSize reads MB as binary, so "5MB" becomes 5 × 1024 × 1024 = 5242880 bytes.
     */
    @Value("${spring.servlet.multipart.max-file-size:5MB}")
    private String maxMultipartFileSize;
    private final McpResolverService mcpResolverService;
    private final DocumentQueueServiceManager documentQueueServiceManager;
    private final DocumentQueueUploadManager documentQueueUploadManager;
    private final FileUploadRepository fileUploadRepository;
    private final DocumentQueueRepository documentQueueRepository;
    private final McpSupportTokenService mcpSupportTokenService;
    private final McpDocumentService mcpDocumentService;

    /**
     * These two beans are field-injected behind a lazy proxy, outside the Lombok constructor that
     * covers the final fields. The real bean is resolved on first use instead of at construction.
     */
    @Lazy
    @Autowired
    private DocumentQueueService documentQueueService;

    @Lazy
    @Autowired
    private McpSupportTokenRepository mcpSupportTokenRepository;

    /**
     * Validates the whole request list and resolves user, workspace and destination, creating the
     * target entity if needed. It queues all files in one call so they share a flow id, then pairs
     * each queued entry with its request by position to find its FileUpload id.
     */
    @PreAuthorize("hasAuthority('ROLE_USER')")
    @McpTool(name = "initialize_document_uploads", description = """
                Preferred way to upload one or more document files when the client can make HTTP requests.

                Supported file types: doc, docx, docm, rtf, xls, xlsx, xlsm, pdf.

                Initializes all supplied files as one upload flow and returns one fileUploadId
                for each file, plus the destination entityType and entityId.

                For each file:
                1. Call get_upload_token.
                2. POST its chunks to the absolute uploadUrl returned by get_upload_token.

                Document processing starts automatically after all files in the flow have
                finished uploading.

                To obtain documentIds afterwards, call list_documents_in_entity with the
                entityType and entityId returned here, then get_document_status with a
                documentId. shred_document requires a documentId; a fileUploadId is not
                a documentId.
            """)
    public McpInitBatchUploadResult initializeDocumentUploads(
            @McpToolParam(description = """
                        Files to upload. Each entry requires fileName, SHA-256 fileHash,
                        fileSize in bytes, and totalChunks.
                    """) List<McpFileUploadRequest> files,
            @McpToolParam(description = "Optional workspace id. If omitted, use the authenticated user's current workspace.", required = false) Integer workspaceId,
            @McpToolParam(description = "Optional destination type: MISC_ANALYSIS, OPPORTUNITY or PROPOSAL.", required = false) EntityTypeEnum entityType,
            @McpToolParam(description = """
                        Optional destination entity id. If omitted with MISC_ANALYSIS,
                        a new Misc Analysis is created for all uploaded files.
                        """, required = false) Integer entityId) throws SQLException {

        // This runs before any lookup or entity creation, so a bad list fails without side
        // effects. The list must hold at least one entry by the time the first file name is read
        // below.
        mcpDocumentService.validateUploadRequests(files);

        String username = mcpResolverService.currentUsername();
        Integer resolvedWorkspaceId = mcpResolverService.resolveWorkspaceId(workspaceId);

        // The first and last positions are passed as null because no document or report is
        // involved in an upload. entityType and entityId may also be null, and the resolver then
        // chooses the destination.
        McpResolvedShredContext resolved = mcpResolverService.resolveShredContext(resolvedWorkspaceId, null, entityType,
                entityId, null);

        // Only the first file's name is passed, so a new target created for a batch is tied to
        // that single name.
        McpAnalysisTarget target = mcpResolverService.ensureAnalysisTargetExists(resolved, files.get(0).fileName());

        // The stream keeps request order, and the index pairing after queuing depends on that
        // order. The client-supplied hash, size and chunk count go into the queue unchanged.
        List<FileUploadDTO> fileUploadDTOs = files.stream()
                .map(file -> FileUploadDTO.builder()
                        .fileName(file.fileName())
                        .fileSize(file.fileSize())
                        .totalChunks(file.totalChunks())
                        .hash(file.fileHash())
                        .fileSourceEnum(FileSourceEnum.MCP)
                        .build())
                .toList();

        DocumentsDTO documents = new DocumentsDTO();
        documents.setEntityId(target.entityId());
        documents.setEntityType(target.type());
        documents.setFiles(fileUploadDTOs);

        // A single initializeQueue call for all files is what gives them one flow id. The caller's
        // current access token is forwarded with it.
        DocumentCollectionResponseDTO response = documentQueueServiceManager.initializeQueue(documents, username,
                resolvedWorkspaceId, mcpResolverService.currentAccessToken());

        // A null at any level of the response, or an empty file list, is treated the same as
        // nothing being queued.
        if (response == null || response.getDocuments() == null || response.getDocuments().getFiles() == null
                || response.getDocuments().getFiles().isEmpty()) {
            throw new McpInvalidContextException("No document uploads were queued");
        }

        List<FileUploadDTO> queuedFiles = response.getDocuments().getFiles();
        // A size mismatch would break the pairing by index below, so it is refused. For example, 3
        // requests with 2 queued entries throws "Expected 3 queued file(s) but received 2".
        if (queuedFiles.size() != files.size()) {
            throw new McpInvalidContextException(
                    "Expected " + files.size() + " queued file(s) but received " + queuedFiles.size());
        }

        List<McpInitializedFileUpload> initializedFiles = new ArrayList<>(queuedFiles.size());
        // The i-th queued entry is matched with the i-th request. The returned file name comes
        // from the queue, while hash, size and chunk count are echoed from the request.
        for (int i = 0; i < queuedFiles.size(); i++) {
            FileUploadDTO queued = queuedFiles.get(i);
            McpFileUploadRequest request = files.get(i);
            // The queue entry only carries a documentQueueId, but tokens and chunk uploads are
            // keyed by FileUpload id, so the id is looked up here. One missing row aborts the
            // whole result.
            Long fileUploadId = fileUploadRepository.findByDocumentQueueId(queued.getDocumentQueueId())
                    .map(FileUpload::getId)
                    .orElseThrow(() -> new McpInvalidContextException(
                            "File upload record not found for documentQueueId " + queued.getDocumentQueueId()));

            initializedFiles.add(new McpInitializedFileUpload(
                    fileUploadId,
                    queued.getFileName(),
                    request.fileHash(),
                    request.fileSize(),
                    request.totalChunks()));
        }

        return new McpInitBatchUploadResult(
                response.getFlowId(),
                target.type(),
                target.entityId(),
                initializedFiles);
    }

    /**
     * Decodes the whole file, hashes it on the server and queues it as a one-chunk upload. It then
     * saves that chunk at once, so no token or later chunk call is needed.
     */
    @PreAuthorize("hasAuthority('ROLE_USER')")
    @McpTool(name = "add_document_file", description = """
                Add one document file using base64-encoded file data, in a single call.

                Use this as a fallback when the MCP client cannot perform the preferred direct
                HTTP upload workflow (initialize_document_uploads, get_upload_token, direct HTTP
                chunk upload, get_document_upload_status).

                Supported file types: doc, docx, docm, rtf, xls, xlsx, xlsm, pdf. Not limited
                to .docx, but a plain text file or other unsupported type is rejected immediately.

                Returns flowId, entityType and entityId. Processing happens asynchronously after
                this call returns, so no documentId is available yet: call list_documents_in_entity
                with the entityType and entityId returned here, then get_document_status with the
                documentId, once you need it (e.g. before shred_document).
            """)
    public McpDocumentUploadResult addDocumentFile(
            @McpToolParam(description = """
                        Document file containing fileName, mimeType and base64Data.
                        Use this only when direct HTTP upload is unavailable.
                    """) McpUploadedFile file,
            @McpToolParam(description = "Optional workspace id. If omitted, use the authenticated user's current workspace.", required = false) Integer workspaceId,
            @McpToolParam(description = "Optional destination type: MISC_ANALYSIS, OPPORTUNITY or PROPOSAL.", required = false) EntityTypeEnum entityType,
            @McpToolParam(description = "Optional destination entity id.", required = false) Integer entityId)
            throws java.sql.SQLException {

        // A null file or blank name fails before any base64 decoding is attempted.
        if (file == null || file.fileName() == null || file.fileName().isBlank()) {
            throw new McpInvalidContextException("A document file with a fileName is required");
        }

        byte[] bytes = mcpDocumentService.decodeBase64File(file.base64Data());

        // A file that decodes to zero bytes is refused, so a zero-size entry is never queued.
        if (bytes.length == 0) {
            throw new McpInvalidContextException("Document file cannot be empty");
        }

        // The trimmed name is used in every later step: type check, target naming, queue entry and
        // chunk. For example, " a.pdf " becomes "a.pdf".
        String actualFileName = file.fileName().trim();
        mcpDocumentService.validateFileType(actualFileName);
        // Here the hash comes from the decoded bytes, whereas the batch path trusts the client's
        // value. The same hex string goes into both the queue entry and the chunk, so the two
        // match.
        String fileHash = sha256Hex(bytes);

        String username = mcpResolverService.currentUsername();
        Integer resolvedWorkspaceId = mcpResolverService.resolveWorkspaceId(workspaceId);

        McpResolvedShredContext resolved = mcpResolverService.resolveShredContext(
                resolvedWorkspaceId, null, entityType, entityId, null);

        McpAnalysisTarget target = mcpResolverService.ensureAnalysisTargetExists(resolved, actualFileName);

        // fileSize is the exact byte count and totalChunks is 1, so the single chunk at index 0
        // completes the file.
        FileUploadDTO fileUploadDTO = FileUploadDTO.builder()
                .fileName(actualFileName)
                .fileSize((long) bytes.length)
                .totalChunks(1)
                .hash(fileHash)
                .fileSourceEnum(FileSourceEnum.MCP)
                .build();

        DocumentsDTO documents = new DocumentsDTO();
        documents.setEntityId(target.entityId());
        documents.setEntityType(target.type());
        documents.setFiles(List.of(fileUploadDTO));

        DocumentCollectionResponseDTO response = documentQueueServiceManager.initializeQueue(documents, username,
                resolvedWorkspaceId, mcpResolverService.currentAccessToken());

        if (response == null || response.getDocuments() == null || response.getDocuments().getFiles() == null
                || response.getDocuments().getFiles().isEmpty()) {
            throw new McpInvalidContextException("No document upload was queued");
        }

        // Only one file was submitted, so only the first queued entry is read.
        FileUploadDTO queued = response.getDocuments().getFiles().get(0);
        Long fileUploadId = fileUploadRepository.findByDocumentQueueId(queued.getDocumentQueueId())
                .map(FileUpload::getId)
                .orElseThrow(() -> new McpInvalidContextException(
                        "File upload record not found for documentQueueId " + queued.getDocumentQueueId()));

        // The entire decoded file is wrapped as the one chunk.
        MultipartFile chunk = new ByteArrayMultipartFile(actualFileName, CHUNK_CONTENT_TYPE, bytes);
        // The chunk is saved with the same settings uploadDocumentChunk uses: QUEUE process type,
        // isNextgen true and no folder. Its index is fixed at 0.
        documentQueueUploadManager.uploadChunk(SaveChunkParameters.builder()
                .fileUploadId(fileUploadId)
                .chunk(FileDTOMapper.toFileDTO(chunk, fileHash))
                .fileName(actualFileName)
                .chunkIndex(0)
                .folderId(null)
                .username(username)
                .fileUploadProcessType(FileUploadProcessTypeEnum.QUEUE)
                .workspaceId(resolvedWorkspaceId)
                .fileHash(fileHash)
                .isNextgen(true)
                .build());

        // The first value is left null; the tool description says no documentId exists until
        // asynchronous processing finishes.
        return new McpDocumentUploadResult(null, response.getFlowId(), target.type(), target.entityId());
    }

    /**
     * Returns the SHA-256 digest as lowercase hex, two characters per byte, so the result is
     * always 64 characters long. The %02x format pads single digits, so byte 0x0a becomes "0a" and
     * not "a".
     */
    private static String sha256Hex(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    /**
     * Handles one base64 chunk for a file that was already initialized. It validates the
     * arguments, loads the FileUpload, checks the caller's access, then decodes the chunk and
     * passes it to uploadChunk at the given index.
     */
    @PreAuthorize("hasAuthority('ROLE_USER')")
    @McpTool(name = "upload_document_chunk", description = """
                Fallback method for uploading one base64-encoded file chunk through MCP.

                Prefer initialize_document_uploads followed by get_upload_token and direct
                HTTP upload when the client can make HTTP requests.

                Use this tool only when direct HTTP upload is unavailable.

                chunkIndex must arrive in order starting at 0.
            """)
    public String uploadDocumentChunk(
            @McpToolParam(description = "fileUploadId from initialize_document_upload") Long fileUploadId,
            @McpToolParam(description = "Same fileHash passed to initialize_document_upload") String fileHash,
            @McpToolParam(description = "Same fileName passed to initialize_document_upload") String fileName,
            @McpToolParam(description = "Zero-based chunk index") int chunkIndex,
            @McpToolParam(description = "Base64-encoded bytes for this chunk") String base64Chunk) {

        // Arguments are checked before any database lookup.
        mcpDocumentService.validateChunkRequest(fileUploadId, fileHash, fileName, chunkIndex, base64Chunk);

        FileUpload fileUpload = fileUploadRepository.findById(fileUploadId)
                .orElseThrow(() -> new McpInvalidContextException("File upload not found: " + fileUploadId));

        // Access is checked against the stored record before any bytes are decoded or saved.
        mcpResolverService.validateFileUploadAccess(fileUpload);

        byte[] bytes = mcpDocumentService.decodeBase64Chunk(base64Chunk, chunkIndex);
        MultipartFile chunk = new ByteArrayMultipartFile(fileName, CHUNK_CONTENT_TYPE, bytes);
        String username = mcpResolverService.currentUsername();
        // The workspace is the one the upload was queued in, read from its DocumentQueue row, so a
        // file initialized with another workspaceId than the caller's current one is saved there.
        Integer workspaceId = documentQueueRepository.findById(fileUpload.getDocumentQueueId())
                .map(DocumentQueue::getWorkspaceId)
                .orElseThrow(() -> new McpInvalidContextException(
                        "Associated DocumentQueue not found for fileUploadId " + fileUploadId));

        documentQueueUploadManager.uploadChunk(SaveChunkParameters.builder()
                .fileUploadId(fileUploadId)
                .chunk(FileDTOMapper.toFileDTO(chunk, fileHash))
                .fileName(fileName)
                .chunkIndex(chunkIndex)
                .folderId(null)
                .username(username)
                .fileUploadProcessType(FileUploadProcessTypeEnum.QUEUE)
                .workspaceId(workspaceId)
                .fileHash(fileHash)
                .isNextgen(true)
                .build());

        // The string only confirms this one chunk; it does not report whether the whole file is
        // complete.
        return "Chunk " + chunkIndex + " uploaded";
    }

    /**
     * Delegates to the lazily injected DocumentQueueService, scoped by the current username and
     * current workspace id.
     */
    @PreAuthorize("hasAuthority('ROLE_USER')")
    @McpTool(name = "get_document_upload_status", description = """
                List uploads still in progress for the authenticated user's current workspace.

                Returns an empty list when nothing is uploading or processing right now,
                including after every upload has already finished. An empty result does
                not mean the upload failed.

                To confirm a finished upload, call list_documents_in_entity with the
                entityType and entityId returned by initialize_document_uploads, then
                get_document_status with the documentId.
            """)
    public InProgressUploadStatusDTO getDocumentUploadStatus() {
        return documentQueueService.getInProgressUploadStatus(
                mcpResolverService.currentUsername(),
                mcpResolverService.currentWorkspaceId());
    }

    /**
     * Checks the arguments, loads the FileUpload and its DocumentQueue, and mints a token for this
     * user and file. It stores a session under the token id, recording file name, hash, workspace,
     * chunk count and expiry. It returns the token, the chunk upload URL and the maximum chunk
     * size.
     */
    @PreAuthorize("hasAuthority('ROLE_USER')")
    @McpTool(name = "get_upload_token", description = """
                Get a short-lived token for directly uploading one initialized document file.

                Call after initialize_document_uploads.

                Returns uploadToken and uploadUrl. uploadUrl is the absolute URL to POST to -
                use it exactly as returned; do not construct the URL yourself.

                Upload each chunk as an HTTP POST to uploadUrl using multipart/form-data:
                - Header: Authorization: Bearer <uploadToken>
                - Multipart field "file": the raw chunk bytes
                - Field "chunkIndex": zero-based chunk index for this chunk

                No chunk may exceed maxChunkSizeBytes in the response.

                Processing starts automatically after all files in the upload flow
                have been fully uploaded.
            """)
    public McpUploadTokenResult getUploadToken(
            @McpToolParam(description = "fileUploadId returned for one file by initialize_document_uploads") Long fileUploadId,
            @McpToolParam(description = "totalChunks for that file, as supplied to initialize_document_uploads") Integer totalChunks) {

        if (fileUploadId == null) {
            throw new McpInvalidContextException("fileUploadId is required");
        }

        // totalChunks must be positive here, but it is not compared with the value given when the
        // upload was initialized.
        if (totalChunks == null || totalChunks <= 0) {
            throw new McpInvalidContextException("totalChunks must be greater than zero");
        }

        String username = mcpResolverService.currentUsername();

        FileUpload fileUpload = fileUploadRepository.findById(fileUploadId)
                .orElseThrow(() -> new McpInvalidContextException("File upload not found: " + fileUploadId));

        // Access is verified before any token is minted or stored.
        mcpResolverService.validateFileUploadAccess(fileUpload);

        // The DocumentQueue row is needed because the registered file hash and the upload's
        // workspace are read from it, not from the FileUpload.
        DocumentQueue documentQueue = documentQueueRepository.findById(fileUpload.getDocumentQueueId())
                .orElseThrow(() -> new McpInvalidContextException(
                        "Associated DocumentQueue not found for fileUploadId " + fileUploadId));

        // The token is minted first because the session row below is keyed by the token's id.
        McpSupportToken mintedToken = mcpSupportTokenService.mintUploadToken(
                username,
                fileUploadId,
                totalChunks,
                UPLOAD_TOKEN_TTL);

        String registeredFileName = fileUpload.getFileName();
        // Surrounding whitespace in the stored hash is trimmed, and a null hash stays null.
        String registeredFileHash = documentQueue.getHash() == null ? null : documentQueue.getHash().trim();
        // The expiry is computed from the current instant, separately from the lifetime given to
        // mintUploadToken.
        McpUploadSession uploadSession = McpUploadSession.newSession(
                fileUploadId,
                username,
                documentQueue.getWorkspaceId(),
                registeredFileName,
                registeredFileHash,
                totalChunks,
                Instant.now().plus(UPLOAD_TOKEN_TTL));

        // Stores the session under the minted token's id, which ties the token to this file, user,
        // workspace and chunk count.
        mcpSupportTokenRepository.insertUploadSupportToken(mintedToken.tokenId(), uploadSession);

        // maxChunkSizeBytes is parsed from the configured string on every call; with the default
        // "5MB" it is 5242880.
        return new McpUploadTokenResult(
                mintedToken.token(),
                mcpSupportTokenService.chunkUploadUrl(),
                fileUploadId,
                totalChunks,
                DataSize.parse(maxMultipartFileSize).toBytes());
    }
}
