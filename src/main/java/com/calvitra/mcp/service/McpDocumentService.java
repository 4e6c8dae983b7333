/*
 * Validates MCP document input and converts it before anything is stored. Upload batches and
 * single chunk requests are checked field by field, and the first bad field ends the check with
 * McpInvalidContextException. Base64 chunks and whole files are decoded to bytes after stripping
 * whitespace. Received text is summarized with a possible-truncation warning. Workspace document
 * listings are mapped to MCP summaries. The class keeps no mutable state; its only collaborator is
 * the nextgen document service used for listing.
 */
package com.calvitra.mcp.service;

import com.calvitra.mcp.config.ConditionalOnMcpEnabled;
import com.calvitra.mcp.dto.McpDocumentSummary;
import com.calvitra.mcp.dto.McpExecutionContext;
import com.calvitra.mcp.dto.McpFileUploadRequest;
import com.calvitra.mcp.exception.McpInvalidContextException;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.service.NextGenDocumentService;
import com.calvitra.utils.FileTypeUtils;

import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Business logic for MCP document ingestion.
 *
 * <p>This service validates MCP upload and chunk requests, decodes base64 payloads, and lists
 * workspace documents as MCP summaries.</p>
 */
@Slf4j
@Service
@ConditionalOnMcpEnabled
@RequiredArgsConstructor
public class McpDocumentService {

    /**
     * Only listDocuments uses this; the validation and decoding methods work purely on their
     * arguments.
     */
    private final NextGenDocumentService nextGenDocumentService;

    // Truncation scan only fires once the text is at least this long.
    private static final int TRUNCATION_CHECK_MIN_CHARS = 200;
    // Characters that can legitimately close a sentence. XML-style markers like </instructions>
    // are stripped before checking so a cleanly closed tag is not mistaken for a cut-off one.
    private static final String CLOSING_CHARACTERS = ".!?:;\"')]}";

    /**
     * Sort key and result cap passed to fetchNextgenDocuments, so a listing returns at most 20
     * documents in the order that call yields.
     */
    private static final String LAST_UPDATED = "lastUpdated";
    private static final int MAX_DOCUMENT_RESULTS = 20;

    /**
     * Rejects an empty file list, an entry that is null, has a blank name or hash, has a zero,
     * negative, or missing size or chunk count, a batch whose file names repeat, or a file with an
     * unsupported extension.
     *
     * @param files pending file uploads
     * @throws McpInvalidContextException if any file is missing required metadata
     */
    public void validateUploadRequests(List<McpFileUploadRequest> files) {
        // A null list and an empty list both fail here, before any per-file check runs.
        if (files == null || files.isEmpty()) {
            throw new McpInvalidContextException("At least one file is required");
        }
        // Reject duplicate file names within the batch itself.
        Set<String> seenFileNames = new HashSet<>();
        // Checks run in a fixed order per file and the first failure throws, so the message always
        // names the earliest problem in the earliest bad file.
        for (McpFileUploadRequest file : files) {
            if (file == null) {
                throw new McpInvalidContextException("File upload details cannot be null");
            }
            if (file.fileName() == null || file.fileName().isBlank()) {
                throw new McpInvalidContextException("Each file requires fileName");
            }
            // Set.add returns false on a repeat, so a second "a.pdf" fails here even if its hash
            // or size is also missing; matching is exact and case-sensitive.
            if (!seenFileNames.add(file.fileName())) {
                throw new McpInvalidContextException("Duplicate fileName in upload batch: " + file.fileName());
            }
            if (file.fileHash() == null || file.fileHash().isBlank()) {
                throw new McpInvalidContextException("fileHash is required for " + file.fileName());
            }
            // Null is tested before the comparison because the boxed value would otherwise throw
            // on unboxing; zero is rejected as well as negatives.
            if (file.fileSize() == null || file.fileSize() <= 0) {
                throw new McpInvalidContextException("fileSize must be greater than zero for " + file.fileName());
            }
            if (file.totalChunks() == null || file.totalChunks() <= 0) {
                throw new McpInvalidContextException("totalChunks must be greater than zero for " + file.fileName());
            }
            // The extension check comes last, so files with missing metadata report that rather
            // than an unsupported type.
            validateFileType(file.fileName());
        }
    }

    /**
     * Rejects a file whose extension is not in the supported analysis-file-type set.
     *
     * @param fileName file name whose extension is checked
     * @throws McpInvalidContextException if the extension is unsupported
     */
    public void validateFileType(String fileName) {
        // The error message lists every supported type, joined by commas.
        if (!FileTypeUtils.isAnalysisFileSupported(fileName)) {
            throw new McpInvalidContextException("Unsupported file type for " + fileName
                    + ". Supported types: " + String.join(", ", FileTypeUtils.getAnalysisSupportedFileTypes()));
        }
    }

    /**
     * Summarizes the text the client actually sent, or returns {@code null} if there was none. The
     * report gives the received character count and flags text that appears to stop mid-sentence.
     *
     * @param documentContent text exactly as sent by the client; may be null
     * @return a report to append to the tool response, or {@code null} when no content was sent
     */
    public String describeReceivedContent(String documentContent) {
        // Whitespace-only text counts as nothing sent, the same as null.
        if (documentContent == null || documentContent.isBlank()) {
            return null;
        }
        String trimmed = documentContent.strip();
        // Drops one trailing tag and the whitespace after it; (?s) lets the tag span lines, so
        // "Done.</instructions>" leaves "Done." to be checked.
        String withoutTrailingTag = trimmed.replaceAll("(?s)<[^>]*>\\s*$", "").strip();
        // Text made only of a trailing tag, such as "<end>", gets no report.
        if (withoutTrailingTag.isEmpty()) {
            return null;
        }
        // The count uses the original length, including surrounding whitespace and any stripped
        // tag.
        String received = "Received " + documentContent.length() + " characters.";
        char lastCharacter = withoutTrailingTag.charAt(withoutTrailingTag.length() - 1);
        boolean cleanlyClosed = CLOSING_CHARACTERS.indexOf(lastCharacter) >= 0;
        // Short text is never flagged: 150 characters ending in "and" get only the count, while
        // 250 characters ending in "and" also get the warning.
        if (!cleanlyClosed && withoutTrailingTag.length() >= TRUNCATION_CHECK_MIN_CHARS) {
            return received + " The text ends mid-sentence, so it may have been cut short before it "
                    + "reached CalviTra. Check the shred covers everything you selected.";
        }
        return received;
    }

    /**
     * Lists the most recently updated documents in the workspace for the given entity.
     *
     * @param context    execution context owning the workspace that contains the documents
     * @param entityType entity type used to filter the returned documents
     * @param entityId   entity id used to filter the returned documents
     * @return document summaries, capped at {@code MAX_DOCUMENT_RESULTS}
     */
    public List<McpDocumentSummary> listDocuments(McpExecutionContext context, EntityTypeEnum entityType,
                                                  Integer entityId) {
        // The workspace comes from the execution context, and each returned document is mapped
        // through toSummary.
        return nextGenDocumentService.fetchNextgenDocuments(
                context.workspaceId(), entityType, entityId, entityType, MAX_DOCUMENT_RESULTS, LAST_UPDATED)
                .stream()
                .map(this::toSummary)
                .toList();
    }

    /** Maps a nextgen document to the summary returned over MCP. */
    public McpDocumentSummary toSummary(NextgenDocument document) {
        // Copies only id, name, origin and originId; no other document fields reach the MCP
        // client.
        return new McpDocumentSummary(document.getId(), document.getName(), document.getOrigin(),
                document.getOriginId());
    }

    /**
     * Validates the parameters of a chunk upload request.
     *
     * @throws McpInvalidContextException if a parameter is missing or invalid
     */
    public void validateChunkRequest(Long fileUploadId, String fileHash, String fileName, int chunkIndex, String base64Chunk) {
        // Checks run in order and the first failure throws; chunkIndex 0 is valid, only negatives
        // fail.
        if (fileUploadId == null) {
            throw new McpInvalidContextException("fileUploadId is required");
        }
        if (fileHash == null || fileHash.isBlank()) {
            throw new McpInvalidContextException("fileHash is required");
        }
        if (fileName == null || fileName.isBlank()) {
            throw new McpInvalidContextException("fileName is required");
        }
        if (chunkIndex < 0) {
            throw new McpInvalidContextException("chunkIndex cannot be negative");
        }
        if (base64Chunk == null || base64Chunk.isBlank()) {
            throw new McpInvalidContextException("base64Chunk cannot be empty");
        }
    }

    /**
     * Decodes one base64 chunk payload into bytes.
     *
     * @param base64Chunk    base64 text from the MCP tool input
     * @param chunkIndex     chunk index used only for error reporting
     * @return decoded bytes for this chunk
     * @throws McpInvalidContextException if the payload is not valid base64
     */
    public byte[] decodeBase64Chunk(String base64Chunk, int chunkIndex) {
        try {
            // Precondition: validateChunkRequest has already rejected a null chunk, because a null
            // here fails on replaceAll outside this try block. All whitespace is removed first,
            // and malformed data such as bad padding surfaces as IllegalArgumentException, which
            // is rethrown with the chunk index.
            return Base64.getMimeDecoder().decode(base64Chunk.replaceAll("\\s+", ""));
        } catch (IllegalArgumentException e) {
            throw new McpInvalidContextException("Chunk " + chunkIndex + " contains invalid base64 data");
        }
    }

    /**
     * Decodes a single base64 payload of a whole document file into bytes. Accepts both mime
     * (line-wrapped) and plain base64.
     *
     * @param base64Data base64 text of the document file
     * @return decoded bytes
     * @throws McpInvalidContextException if the payload is blank or not valid base64
     */
    public byte[] decodeBase64File(String base64Data) {
        // Unlike chunk decoding, the blank check is done here, because no separate validator runs
        // for whole files.
        if (base64Data == null || base64Data.isBlank()) {
            throw new McpInvalidContextException("Document file base64Data cannot be empty");
        }
        try {
            // Decodes the same way as decodeBase64Chunk, with a message that names the file data
            // instead of a chunk index.
            return Base64.getMimeDecoder().decode(base64Data.replaceAll("\\s+", ""));
        } catch (IllegalArgumentException e) {
            throw new McpInvalidContextException("Document file data is not valid base64");
        }
    }

}
