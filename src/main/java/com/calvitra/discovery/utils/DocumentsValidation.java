package com.calvitra.discovery.utils;

import static com.calvitra.documentstore.db.Tables.DOCUMENTS;

import com.calvitra.exception.GenericNotFoundException;
import com.calvitra.folder.FolderRepository;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Component;

/**
 * Checks that folders and documents named in a request belong to the caller's workspace; anything
 * that does not reads as not found (404).
 */
@Component
@RequiredArgsConstructor
public class DocumentsValidation {

    private final FolderRepository folderRepository;
    private final DSLContext dslContext;

    public void validateFolder(Integer workspaceId, Integer folderId) throws SQLException {
        if (workspaceId == null || folderId == null) {
            throw new GenericNotFoundException("Folder not found");
        }
        folderRepository.getFolder(workspaceId, folderId);
    }

    /** Every requested name must be a document of the folder in the workspace. */
    public void validateDocumentNamesRequest(int workspaceId, int folderId, List<String> documentNames) throws SQLException {
        validateFolder(workspaceId, folderId);
        if (documentNames == null || documentNames.isEmpty()) {
            return;
        }
        Set<String> found = new HashSet<>(dslContext.select(DOCUMENTS.NAME).from(DOCUMENTS)
                .where(DOCUMENTS.FOLDER_ID.eq(folderId))
                .and(DOCUMENTS.WORKSPACE_ID.eq(workspaceId))
                .and(DOCUMENTS.NAME.in(documentNames))
                .fetch(DOCUMENTS.NAME));
        for (String name : documentNames) {
            if (!found.contains(name)) {
                throw new GenericNotFoundException("Document not found: " + name);
            }
        }
    }
}
