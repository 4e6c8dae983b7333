/*
 * Tracks which users and client instances are currently editing a document through heartbeat rows
 * keyed by document, username and instance id. A heartbeat inserts the row or, if it already
 * exists, refreshes its last-seen time. release removes one instance's row, fetchActive lists rows
 * of other users seen after a cutoff, and deleteExpired purges rows older than a cutoff. Callers
 * choose both cutoffs, so the staleness window is decided outside this class.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.tables.NextgenDocumentEditingPresence.NEXTGEN_DOCUMENT_EDITING_PRESENCE;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentEditingPresence;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@RequiredArgsConstructor
public class NextgenDocumentEditingPresenceRepository {

    /**
     * Every row written here gets this client value; no read in this class filters on it.
     */
    private static final String CLIENT_ADDIN = "ADDIN";

    private final DSLContext dslContext;

    @Transactional
    public void recordHeartbeat(int workspaceId, int docId, String username, UUID instanceId) {
        // The insert leaves LAST_SEEN_AT out, so a new row takes the table's own value; only a
        // repeat heartbeat for the same doc, username and instance sets it to now(), and on that
        // path WORKSPACE_ID and CLIENT keep their first values. ON CONFLICT needs a unique index
        // or constraint on exactly these three columns.
        dslContext.insertInto(NEXTGEN_DOCUMENT_EDITING_PRESENCE)
                .set(NEXTGEN_DOCUMENT_EDITING_PRESENCE.DOC_ID, docId)
                .set(NEXTGEN_DOCUMENT_EDITING_PRESENCE.USERNAME, username)
                .set(NEXTGEN_DOCUMENT_EDITING_PRESENCE.INSTANCE_ID, instanceId)
                .set(NEXTGEN_DOCUMENT_EDITING_PRESENCE.CLIENT, CLIENT_ADDIN)
                .set(NEXTGEN_DOCUMENT_EDITING_PRESENCE.WORKSPACE_ID, workspaceId)
                .onConflict(
                        NEXTGEN_DOCUMENT_EDITING_PRESENCE.DOC_ID,
                        NEXTGEN_DOCUMENT_EDITING_PRESENCE.USERNAME,
                        NEXTGEN_DOCUMENT_EDITING_PRESENCE.INSTANCE_ID
                )
                .doUpdate()
                .set(NEXTGEN_DOCUMENT_EDITING_PRESENCE.LAST_SEEN_AT, OffsetDateTime.now())
                .execute();
    }

    @Transactional
    public void release(int docId, String username, UUID instanceId) {
        dslContext.deleteFrom(NEXTGEN_DOCUMENT_EDITING_PRESENCE)
                .where(NEXTGEN_DOCUMENT_EDITING_PRESENCE.DOC_ID.eq(docId))
                .and(NEXTGEN_DOCUMENT_EDITING_PRESENCE.USERNAME.eq(username))
                .and(NEXTGEN_DOCUMENT_EDITING_PRESENCE.INSTANCE_ID.eq(instanceId))
                .execute();
    }

    /**
     * The cutoff is strict, so a row last seen exactly at the cutoff is left out here and is also
     * kept by deleteExpired, which uses lessThan. The excluded username removes all of that user's
     * instances, not only the caller's own.
     */
    public List<NextgenDocumentEditingPresence> fetchActive(int docId, String excludingUsername, OffsetDateTime cutoff) {
        return dslContext.selectFrom(NEXTGEN_DOCUMENT_EDITING_PRESENCE)
                .where(NEXTGEN_DOCUMENT_EDITING_PRESENCE.DOC_ID.eq(docId))
                .and(NEXTGEN_DOCUMENT_EDITING_PRESENCE.LAST_SEEN_AT.greaterThan(cutoff))
                .and(NEXTGEN_DOCUMENT_EDITING_PRESENCE.USERNAME.ne(excludingUsername))
                .fetchInto(NextgenDocumentEditingPresence.class);
    }

    @Transactional
    public int deleteExpired(OffsetDateTime cutoff) {
        // Returns the number of deleted rows.
        return dslContext.deleteFrom(NEXTGEN_DOCUMENT_EDITING_PRESENCE)
                .where(NEXTGEN_DOCUMENT_EDITING_PRESENCE.LAST_SEEN_AT.lessThan(cutoff))
                .execute();
    }
}
