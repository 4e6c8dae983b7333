/*
 * Reads and writes one row of notification settings per workspace through jOOQ, keyed by workspace
 * id. Each getter selects a single column for the workspace and returns a class default when no
 * row exists, so callers always get a value. Each upsert inserts a full row or, when the workspace
 * id already exists, overwrites only its own setting plus the updated-at and updated-by audit
 * columns. The flag upserts also write the default lead time when they create a row, so a new row
 * always carries a lead time. One query instead takes the largest lead time across every
 * workspace.
 */
package com.calvitra.notification.settings.repository;

import static com.calvitra.documentstore.db.Tables.NOTIFICATION_SETTINGS;
import static org.jooq.impl.DSL.max;

import java.time.OffsetDateTime;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
public class NotificationSettingsRepository {

    /**
     * Returned for workspaces with no row, used as the floor of the cross-workspace maximum, and
     * inserted by the flag upserts when they create a row.
     */
    public static final int DEFAULT_DEADLINE_LEAD_TIME_DAYS = 7;
    public static final boolean DEFAULT_TRACKED_OPPORTUNITY_UPDATE_ENABLED = true;
    public static final boolean DEFAULT_COLLECTION_EDITOR_ADDED_ENABLED = true;

    private final DSLContext dslContext;

    public NotificationSettingsRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    /**
     * fetchOptional is empty when no row matches, giving the default of 7. The WORKSPACE_ID
     * conflict target used by the upserts implies at most one row per workspace, which
     * fetchOptional relies on, since it fails on more than one.
     */
    public int getDeadlineLeadTimeDays(int workspaceId) {
        return dslContext.select(NOTIFICATION_SETTINGS.DEADLINE_LEAD_TIME_DAYS)
                .from(NOTIFICATION_SETTINGS)
                .where(NOTIFICATION_SETTINGS.WORKSPACE_ID.eq(workspaceId))
                .fetchOptional(NOTIFICATION_SETTINGS.DEADLINE_LEAD_TIME_DAYS)
                .orElse(DEFAULT_DEADLINE_LEAD_TIME_DAYS);
    }

    /**
     * Result is never below the default. For example, stored values 3 and 5 give MAX 5, then
     * Math.max(7, 5) = 7, while a stored 14 gives 14.
     */
    public int getMaxDeadlineLeadTimeDays() {
        Integer configuredMax = dslContext.select(max(NOTIFICATION_SETTINGS.DEADLINE_LEAD_TIME_DAYS))
                .from(NOTIFICATION_SETTINGS)
                .fetchOne(max(NOTIFICATION_SETTINGS.DEADLINE_LEAD_TIME_DAYS));
        // SQL MAX over an empty table yields NULL, which fetchOne maps to a null Integer, so with
        // no rows at all the default is returned.
        return configuredMax == null
                ? DEFAULT_DEADLINE_LEAD_TIME_DAYS
                : Math.max(DEFAULT_DEADLINE_LEAD_TIME_DAYS, configuredMax);
    }

    /**
     * Does no range check; the service rejects values of zero or less before calling. On conflict
     * only the lead time and the audit columns change, so both flags keep their stored values.
     */
    public void upsert(int workspaceId, int deadlineLeadTimeDays, int updatedByUserId) {
        dslContext.insertInto(NOTIFICATION_SETTINGS)
                .set(NOTIFICATION_SETTINGS.WORKSPACE_ID, workspaceId)
                .set(NOTIFICATION_SETTINGS.DEADLINE_LEAD_TIME_DAYS, deadlineLeadTimeDays)
                .set(NOTIFICATION_SETTINGS.UPDATED_AT, OffsetDateTime.now())
                .set(NOTIFICATION_SETTINGS.UPDATED_BY, updatedByUserId)
                .onConflict(NOTIFICATION_SETTINGS.WORKSPACE_ID)
                .doUpdate()
                .set(NOTIFICATION_SETTINGS.DEADLINE_LEAD_TIME_DAYS, deadlineLeadTimeDays)
                .set(NOTIFICATION_SETTINGS.UPDATED_AT, OffsetDateTime.now())
                .set(NOTIFICATION_SETTINGS.UPDATED_BY, updatedByUserId)
                .execute();
    }

    public boolean isTrackedOpportunityUpdateEnabled(int workspaceId) {
        return dslContext.select(NOTIFICATION_SETTINGS.TRACKED_OPPORTUNITY_UPDATE_ENABLED)
                .from(NOTIFICATION_SETTINGS)
                .where(NOTIFICATION_SETTINGS.WORKSPACE_ID.eq(workspaceId))
                .fetchOptional(NOTIFICATION_SETTINGS.TRACKED_OPPORTUNITY_UPDATE_ENABLED)
                .orElse(DEFAULT_TRACKED_OPPORTUNITY_UPDATE_ENABLED);
    }

    /**
     * The insert branch writes the default lead time so a newly created row has one. The update
     * branch leaves an existing lead time untouched.
     */
    public void upsertTrackedOpportunityUpdateEnabled(int workspaceId, boolean enabled, int updatedByUserId) {
        dslContext.insertInto(NOTIFICATION_SETTINGS)
                .set(NOTIFICATION_SETTINGS.WORKSPACE_ID, workspaceId)
                .set(NOTIFICATION_SETTINGS.DEADLINE_LEAD_TIME_DAYS,
                        DEFAULT_DEADLINE_LEAD_TIME_DAYS)
                .set(NOTIFICATION_SETTINGS.TRACKED_OPPORTUNITY_UPDATE_ENABLED, enabled)
                .set(NOTIFICATION_SETTINGS.UPDATED_AT, OffsetDateTime.now())
                .set(NOTIFICATION_SETTINGS.UPDATED_BY, updatedByUserId)
                .onConflict(NOTIFICATION_SETTINGS.WORKSPACE_ID)
                .doUpdate()
                .set(NOTIFICATION_SETTINGS.TRACKED_OPPORTUNITY_UPDATE_ENABLED, enabled)
                .set(NOTIFICATION_SETTINGS.UPDATED_AT, OffsetDateTime.now())
                .set(NOTIFICATION_SETTINGS.UPDATED_BY, updatedByUserId)
                .execute();
    }

    public boolean isCollectionEditorAddedEnabled(int workspaceId) {
        return dslContext.select(NOTIFICATION_SETTINGS.COLLECTION_EDITOR_ADDED_ENABLED)
                .from(NOTIFICATION_SETTINGS)
                .where(NOTIFICATION_SETTINGS.WORKSPACE_ID.eq(workspaceId))
                .fetchOptional(NOTIFICATION_SETTINGS.COLLECTION_EDITOR_ADDED_ENABLED)
                .orElse(DEFAULT_COLLECTION_EDITOR_ADDED_ENABLED);
    }

    /**
     * Mirrors the tracked-opportunity upsert: a new row gets the default lead time, and an
     * existing row changes only this flag and the audit columns.
     */
    public void upsertCollectionEditorAddedEnabled(int workspaceId, boolean enabled, int updatedByUserId) {
        dslContext.insertInto(NOTIFICATION_SETTINGS)
                .set(NOTIFICATION_SETTINGS.WORKSPACE_ID, workspaceId)
                .set(NOTIFICATION_SETTINGS.DEADLINE_LEAD_TIME_DAYS,
                        DEFAULT_DEADLINE_LEAD_TIME_DAYS)
                .set(NOTIFICATION_SETTINGS.COLLECTION_EDITOR_ADDED_ENABLED, enabled)
                .set(NOTIFICATION_SETTINGS.UPDATED_AT, OffsetDateTime.now())
                .set(NOTIFICATION_SETTINGS.UPDATED_BY, updatedByUserId)
                .onConflict(NOTIFICATION_SETTINGS.WORKSPACE_ID)
                .doUpdate()
                .set(NOTIFICATION_SETTINGS.COLLECTION_EDITOR_ADDED_ENABLED, enabled)
                .set(NOTIFICATION_SETTINGS.UPDATED_AT, OffsetDateTime.now())
                .set(NOTIFICATION_SETTINGS.UPDATED_BY, updatedByUserId)
                .execute();
    }
}
