/*
 * Stores the uploaded file of a legacy (folder) document in the database, in column file_content
 * of its documents row, so that every node of an installation can read it back
 * (utils.FileSystemUtils.proxy copies it to a temporary file).
 */
package com.calvitra.systemadmin.repository;

import static com.calvitra.documentstore.db.tables.Documents.DOCUMENTS;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
@RequiredArgsConstructor
public class BigFileRepository {

    private final DSLContext dslContext;

    /**
     * Writes the file's bytes to the document's row.
     *
     * @throws SQLException when the document row does not exist or the write fails
     */
    public void save(int folderId, int docId, File file) throws SQLException, IOException {
        byte[] content = Files.readAllBytes(file.toPath());
        int updated;
        try {
            updated = dslContext.update(DOCUMENTS)
                    .set(DOCUMENTS.FILE_CONTENT, content)
                    .where(DOCUMENTS.ID.eq(docId))
                    .and(DOCUMENTS.FOLDER_ID.eq(folderId))
                    .execute();
        } catch (Exception e) {
            log.error("Error storing the file of document {} in folder {}", docId, folderId, e);
            throw new SQLException("Error storing document file");
        }
        if (updated == 0) {
            throw new SQLException("Document " + docId + " not found in folder " + folderId);
        }
    }
}
