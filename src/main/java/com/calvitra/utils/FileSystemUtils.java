/*
 * Temporary files for document content. Stored documents live in the database (legacy
 * documents in documents.file_content, nextgen documents in nextgen_document.content); proxy copies one
 * to a temporary file for the parsers and release deletes that copy again. createDocumentId
 * creates the documents row of a new legacy upload. Beans are looked up through
 * ApplicationContextUtils because the callers are static helpers.
 */
package com.calvitra.utils;

import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.VTDocument;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.sql.SQLException;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;

import static com.calvitra.documentstore.db.tables.Documents.DOCUMENTS;
import static com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT;

@Slf4j
public final class FileSystemUtils {

    private static final String TEMP_PREFIX = "vtdoc-";

    private FileSystemUtils() {
    }

    /** Creates the documents row of a new upload in the folder and returns its id. */
    public static int createDocumentId(int workspaceId, Folder folder, String docRef) throws SQLException {
        VTDocument document = new VTDocument();
        document.setName(docRef);
        document.setFolderId(folder.getId());
        document.setDictionaryId(folder.getDictionaryId());
        document.setWorkspaceId(workspaceId);
        return ApplicationContextUtils.getApplicationContext().getBean(DocumentRepository.class).createDocument(document);
    }

    /** A new empty temporary file named after the document id. */
    public static File createTempFile(int documentId) throws IOException {
        return Files.createTempFile(TEMP_PREFIX + documentId + "-", ".tmp").toFile();
    }

    /** A temporary copy of the stored file of a legacy document. */
    public static File proxy(int folderId, int docId) {
        byte[] content = ApplicationContextUtils.getApplicationContext().getBean(DSLContext.class)
                .select(DOCUMENTS.FILE_CONTENT)
                .from(DOCUMENTS)
                .where(DOCUMENTS.ID.eq(docId))
                .and(DOCUMENTS.FOLDER_ID.eq(folderId))
                .fetchOne(DOCUMENTS.FILE_CONTENT);
        if (content == null) {
            throw new IllegalStateException("No stored file for document " + docId + " in folder " + folderId);
        }
        return copyToTempFile(docId, content);
    }

    private static File copyToTempFile(int documentId, byte[] content) {
        try {
            File copy = createTempFile(documentId);
            Files.write(copy.toPath(), content);
            return copy;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A temporary copy of the stored content of a nextgen document. */
    public static File proxy(int nextgenDocumentId) {
        byte[] content = ApplicationContextUtils.getApplicationContext().getBean(DSLContext.class)
                .select(NEXTGEN_DOCUMENT.CONTENT)
                .from(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.eq(nextgenDocumentId))
                .fetchOne(NEXTGEN_DOCUMENT.CONTENT);
        if (content == null) {
            throw new IllegalStateException("No stored content for document " + nextgenDocumentId);
        }
        return copyToTempFile(nextgenDocumentId, content);
    }

    /** Deletes a temporary copy made by proxy (or an uploaded temp file); null is ignored. */
    public static void release(File file) {
        delete(file);
    }

    public static void deleteTempFile(File file) {
        delete(file);
    }

    /** Deletes the file if it exists; a failure is logged, never thrown. */
    public static void delete(File file) {
        if (file == null) {
            return;
        }
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            log.warn("Could not delete {}: {}", file, e.getMessage());
        }
    }
}
