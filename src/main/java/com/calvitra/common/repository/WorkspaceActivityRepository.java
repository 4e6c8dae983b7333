/*
 * Appends events to the workspace activity log (workspace_activity), which the tracking reports
 * and activity statistics read.
 */
package com.calvitra.common.repository;

import java.sql.SQLException;
import java.time.OffsetDateTime;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

import static com.calvitra.documentstore.db.tables.WorkspaceActivity.WORKSPACE_ACTIVITY;
import static com.calvitra.utils.CommonUtils.getStackTrace;

/**
 * Only inserts rows; nothing here reads, updates or deletes activity entries.
 */
@Slf4j
@Repository
public class WorkspaceActivityRepository {

    private final DSLContext dslContext;

    public WorkspaceActivityRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    /** Records one event now; the document and folder ids may be null. */
    public void logActivity(int workspaceId, String username, int typeId, String description, Integer docId,
                            Integer folderId) throws SQLException {
        // Each call issues a single INSERT. The event time comes from the application's clock when
        // the insert runs, not from the caller.
        try {
            dslContext.insertInto(WORKSPACE_ACTIVITY)
                    .set(WORKSPACE_ACTIVITY.WORKSPACE_ID, workspaceId)
                    .set(WORKSPACE_ACTIVITY.USER_NAME, username)
                    .set(WORKSPACE_ACTIVITY.TYPE_ID, typeId)
                    .set(WORKSPACE_ACTIVITY.DESCRIPTION, description)
                    .set(WORKSPACE_ACTIVITY.DOC_ID, docId)
                    .set(WORKSPACE_ACTIVITY.FOLDER_ID, folderId)
                    .set(WORKSPACE_ACTIVITY.EVENT_TIMESTAMP, OffsetDateTime.now())
                    .execute();
        } catch (Exception e) {
            // The full stack trace goes only to the log. The SQLException carries a fixed message
            // and no cause, so callers see neither the underlying error nor which event failed.
            log.error(getStackTrace(e));
            throw new SQLException("Error logging workspace activity");
        }
    }
}
