/*
 * Start-up reset of folder statuses: a folder left mid-reanalysis by a stopped server is marked
 * Complete again.
 */
package com.calvitra.config.startup;

import static com.calvitra.documentstore.db.tables.Folders.FOLDERS;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository("dbStartupFolderRepository")
public class FolderRepository {

    private final DSLContext dslContext;

    public FolderRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    public void resetAllDocumentStatuses() {
        dslContext.update(FOLDERS)
                .set(FOLDERS.STATUS, WorkspacePropertiesRepository.COMPLETE)
                .where(FOLDERS.STATUS.ne(WorkspacePropertiesRepository.COMPLETE))
                .execute();
    }
}
