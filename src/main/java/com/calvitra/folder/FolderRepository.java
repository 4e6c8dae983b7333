/*
 * Reads and writes the folders (document sets) of the legacy document library (table FOLDERS).
 * Folders form a tree through PARENT_ID; names are unique within a workspace, and a create or
 * update that breaks that fails with jOOQ's DataAccessException whose cause is the driver's
 * SQLException (state 23505), which callers check. Lookups are scoped by workspace, so a folder of
 * another workspace reads as not found (404).
 */
package com.calvitra.folder;

import static com.calvitra.documentstore.db.Tables.DOCUMENTS;
import static com.calvitra.documentstore.db.Tables.FOLDERS;

import com.calvitra.documentstore.Folder;
import com.calvitra.exception.GenericNotFoundException;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
@RequiredArgsConstructor
public class FolderRepository {

    public static final String COMPLETE = "Complete";
    private static final String FOLDER_NOT_FOUND = "Folder not found";

    private final DSLContext dslContext;

    public int createFolder(Folder folder) {
        return dslContext.insertInto(FOLDERS)
                .set(FOLDERS.WORKSPACE_ID, folder.getWorkspaceId())
                .set(FOLDERS.PARENT_ID, folder.getParentId())
                .set(FOLDERS.NAME, folder.getName())
                .set(FOLDERS.DICTIONARY_ID, folder.getDictionaryId())
                .set(FOLDERS.STATS, folder.getStats())
                .set(FOLDERS.STATUS, COMPLETE)
                .set(FOLDERS.CREATED_BY, folder.getCreatedBy())
                .set(FOLDERS.CREATED_DATE, LocalDateTime.now())
                .returning(FOLDERS.ID)
                .fetchOne(FOLDERS.ID);
    }

    public Folder getFolder(int workspaceId, int folderId) {
        return dslContext.selectFrom(FOLDERS)
                .where(FOLDERS.ID.eq(folderId))
                .and(FOLDERS.WORKSPACE_ID.eq(workspaceId))
                .fetchOptionalInto(Folder.class)
                .orElseThrow(() -> new GenericNotFoundException(FOLDER_NOT_FOUND));
    }

    /** All folders of the workspace, by name. */
    public List<Folder> getFolders(int workspaceId) {
        return dslContext.selectFrom(FOLDERS)
                .where(FOLDERS.WORKSPACE_ID.eq(workspaceId))
                .orderBy(DSL.lower(FOLDERS.NAME), FOLDERS.ID)
                .fetchInto(Folder.class);
    }

    public List<Folder> getRootFolders(int workspaceId) {
        return dslContext.selectFrom(FOLDERS)
                .where(FOLDERS.WORKSPACE_ID.eq(workspaceId))
                .and(FOLDERS.PARENT_ID.isNull())
                .orderBy(DSL.lower(FOLDERS.NAME), FOLDERS.ID)
                .fetchInto(Folder.class);
    }

    public List<Folder> getSubFolders(int folderId) {
        return dslContext.selectFrom(FOLDERS)
                .where(FOLDERS.PARENT_ID.eq(folderId))
                .orderBy(DSL.lower(FOLDERS.NAME), FOLDERS.ID)
                .fetchInto(Folder.class);
    }

    /** Total stored size (bytes) of the documents of the folder and of all folders below it. */
    public long getFolderDocumentsSize(int folderId, int workspaceId) {
        getFolder(workspaceId, folderId);
        List<Integer> folderIds = new java.util.ArrayList<>(List.of(folderId));
        for (int i = 0; i < folderIds.size(); i++) {
            folderIds.addAll(dslContext.select(FOLDERS.ID).from(FOLDERS)
                    .where(FOLDERS.PARENT_ID.eq(folderIds.get(i)))
                    .fetch(FOLDERS.ID));
        }
        Long size = dslContext.select(DSL.sum(DSL.field("octet_length({0})", Long.class, DOCUMENTS.FILE_CONTENT)))
                .from(DOCUMENTS)
                .where(DOCUMENTS.FOLDER_ID.in(folderIds))
                .fetchOne(0, Long.class);
        return size == null ? 0L : size;
    }

    /** Saves name, parent and dictionary of a folder; a name already used in the workspace fails. */
    public void updateFolder(Folder folder) {
        dslContext.update(FOLDERS)
                .set(FOLDERS.NAME, folder.getName())
                .set(FOLDERS.PARENT_ID, folder.getParentId())
                .set(FOLDERS.DICTIONARY_ID, folder.getDictionaryId())
                .set(FOLDERS.STATS, folder.getStats())
                .where(FOLDERS.ID.eq(folder.getId()))
                .execute();
    }

    public void renameFolder(int workspaceId, int folderId, String name) throws SQLException {
        getFolder(workspaceId, folderId);
        try {
            dslContext.update(FOLDERS)
                    .set(FOLDERS.NAME, name)
                    .where(FOLDERS.ID.eq(folderId))
                    .and(FOLDERS.WORKSPACE_ID.eq(workspaceId))
                    .execute();
        } catch (Exception e) {
            throw new SQLException("Could not rename folder " + folderId + " to '" + name + "'", sqlState(e), e);
        }
    }

    /** Deletes the folder; its documents and sub-folders go with it. */
    public void deleteFolder(int folderId) {
        dslContext.deleteFrom(FOLDERS).where(FOLDERS.ID.eq(folderId)).execute();
    }

    public void updateFolderStatus(int folderId, String status) throws SQLException {
        try {
            dslContext.update(FOLDERS).set(FOLDERS.STATUS, status).where(FOLDERS.ID.eq(folderId)).execute();
        } catch (Exception e) {
            throw new SQLException("Could not update the status of folder " + folderId, e);
        }
    }

    public void setFolderReanalyseDiscovery(int folderId, boolean reanalyse) throws SQLException {
        try {
            dslContext.update(FOLDERS).set(FOLDERS.REANALYSE_DISCOVERY, reanalyse).where(FOLDERS.ID.eq(folderId)).execute();
        } catch (Exception e) {
            throw new SQLException("Could not update folder " + folderId, e);
        }
    }

    public void saveFolderStats(String stats, int folderId) throws SQLException {
        try {
            dslContext.update(FOLDERS).set(FOLDERS.STATS, stats).where(FOLDERS.ID.eq(folderId)).execute();
        } catch (Exception e) {
            throw new SQLException("Could not save the statistics of folder " + folderId, e);
        }
    }

    /** Folders of the workspace being re-analysed: id and name of each. */
    public List<Object[]> getReanalysingFolders(int workspaceId, String status) {
        return dslContext.select(FOLDERS.ID, FOLDERS.NAME).from(FOLDERS)
                .where(FOLDERS.WORKSPACE_ID.eq(workspaceId))
                .and(FOLDERS.STATUS.eq(status))
                .orderBy(FOLDERS.ID)
                .fetch(r -> new Object[]{r.value1(), r.value2()});
    }

    /** Start-up: no re-analysis survives a restart. */
    public void resetAllDocumentStatuses() throws SQLException {
        try {
            dslContext.update(FOLDERS).set(FOLDERS.STATUS, COMPLETE)
                    .where(FOLDERS.STATUS.isNotNull())
                    .and(FOLDERS.STATUS.ne(COMPLETE))
                    .execute();
        } catch (Exception e) {
            throw new SQLException("There was a problem resetting folder statuses", e);
        }
    }

    /**
     * Kept for the folder statistics refresh: folder term groups are computed on read, so nothing
     * is materialised here.
     */
    public void refreshFolderGroupView(int folderId) {
        log.debug("Folder group view of folder {} is computed on read", folderId);
    }

    private static String sqlState(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof SQLException) {
                return ((SQLException) c).getSQLState();
            }
        }
        return null;
    }
}
