/*
 * Start-up reset of library document statuses: a document left mid-analysis by a stopped server
 * is marked Complete again; documents whose analysis failed keep Error.
 */
package com.calvitra.config.startup;

import static com.calvitra.documentstore.db.tables.Documents.DOCUMENTS;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository("dbStartupDocumentRepository")
public class DocumentRepository {

    static final String ERROR = "Error";

    private final DSLContext dslContext;

    public DocumentRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    public void resetAllDocumentStatuses() {
        dslContext.update(DOCUMENTS)
                .set(DOCUMENTS.STATUS, WorkspacePropertiesRepository.COMPLETE)
                .where(DOCUMENTS.STATUS.notIn(WorkspacePropertiesRepository.COMPLETE, ERROR))
                .execute();
    }
}
