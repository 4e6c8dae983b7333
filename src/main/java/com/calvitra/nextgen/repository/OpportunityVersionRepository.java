/*
 * Stores and reads an opportunity's version history and looks up the queued documents of import
 * runs with jOOQ against Postgres. Writers are expected to call lockHistory first, then insert and
 * trimTo, all in one transaction, because insert numbers each row from the current maximum
 * version_no. Readers use two notions of "latest": findLastRecorded goes by insertion number
 * (version_no), while findLatest and findSummariesNewestFirst share the NEWEST_FIRST order built
 * on the posted date. Rows are always filtered by opportunity id, except in the two replace
 * methods, which act on a version id alone.
 */
package com.calvitra.nextgen.repository;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.records.DocumentQueueRecord;
import com.calvitra.documentstore.db.tables.records.OpportunityVersionRecord;
import com.calvitra.nextgen.enums.OpportunitySearchOrigin;
import com.calvitra.nextgen.enums.OpportunityVersionKind;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.InsertSetMoreStep;
import org.jooq.JSONB;
import org.jooq.SortField;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * jOOQ access to the opportunity version history table, plus the document queue
 * lookups used alongside it.
 */
@Repository
@lombok.RequiredArgsConstructor
public class OpportunityVersionRepository {

    /**
     * Fixed first key of the two-{@code int} advisory lock taken by {@link #lockHistory};
     * the second key is the opportunity id.
     */
    private static final int HISTORY_LOCK_NAMESPACE = 1330663510;

    /** Calendar day of {@code source_posted_date} in the {@code America/New_York} time zone. */
    private static final Field<LocalDate> EASTERN_POSTED_DAY = DSL.field(
            "(({0} AT TIME ZONE 'America/New_York')::date)",
            LocalDate.class,
            Tables.OPPORTUNITY_VERSION.SOURCE_POSTED_DATE);

    /**
     * Listing order, newest-first: Eastern calendar day of {@code source_posted_date},
     * then PIEE-origin versions ahead of other origins, then raw
     * {@code source_posted_date} descending, then {@code version_no} descending as the
     * final tie-break.
     */
    private static final List<SortField<?>> NEWEST_FIRST = List.of(
            EASTERN_POSTED_DAY.desc().nullsLast(),
            // Within one Eastern day, a PIEE-origin version sorts ahead of other origins.
            Tables.OPPORTUNITY_VERSION.ORIGIN.eq(OpportunitySearchOrigin.PIEE.name()).desc(),
            Tables.OPPORTUNITY_VERSION.SOURCE_POSTED_DATE.desc().nullsLast(),
            // Last resort, keeps the whole sort key deterministic.
            Tables.OPPORTUNITY_VERSION.VERSION_NO.desc());

    /**
     * Injected through the constructor Lombok generates for final fields.
     */
    private final DSLContext dslContext;

    /** Whether at least one version has been recorded for this opportunity. */
    public boolean hasVersions(int opportunityId) {
        // Issues an EXISTS query, so no rows are read or counted.
        return dslContext.fetchExists(
                Tables.OPPORTUNITY_VERSION,
                Tables.OPPORTUNITY_VERSION.OPPORTUNITY_ID.eq(opportunityId));
    }

    /**
     * Id of the version with the highest {@code version_no} for {@code noticeId} within
     * this opportunity, selecting only the id column.
     */
    public Optional<Long> findNewestIdForNotice(int opportunityId, String noticeId) {
        // Only rows of this notice are considered; an opportunity with versions but none for this
        // notice gives empty.
        return dslContext
                .select(Tables.OPPORTUNITY_VERSION.ID)
                .from(Tables.OPPORTUNITY_VERSION)
                .where(Tables.OPPORTUNITY_VERSION.OPPORTUNITY_ID.eq(opportunityId))
                .and(Tables.OPPORTUNITY_VERSION.NOTICE_ID.eq(noticeId))
                .orderBy(Tables.OPPORTUNITY_VERSION.VERSION_NO.desc())
                .limit(1)
                .fetchOptional(Tables.OPPORTUNITY_VERSION.ID);
    }

    /**
     * The most recently inserted row (highest {@code version_no}) of any kind, not
     * filtered by notice.
     */
    public Optional<OpportunityVersionRecord> findLastRecorded(int opportunityId) {
        // Can differ from findLatest: if a backfill of an older notice is inserted last, it has
        // the highest version_no and is returned here, while findLatest still returns the row with
        // the newest posted day.
        return dslContext
                .selectFrom(Tables.OPPORTUNITY_VERSION)
                .where(Tables.OPPORTUNITY_VERSION.OPPORTUNITY_ID.eq(opportunityId))
                .orderBy(Tables.OPPORTUNITY_VERSION.VERSION_NO.desc())
                .limit(1)
                .fetchOptional();
    }

    /**
     * An opportunity's current version: the first row in {@link #NEWEST_FIRST} order,
     * i.e. what the timeline lists first.
     */
    public Optional<OpportunityVersionRecord> findLatest(int opportunityId) {
        // The same ordering and filter as findSummariesNewestFirst, so this row always matches the
        // first summary in that list.
        return dslContext
                .selectFrom(Tables.OPPORTUNITY_VERSION)
                .where(Tables.OPPORTUNITY_VERSION.OPPORTUNITY_ID.eq(opportunityId))
                .orderBy(NEWEST_FIRST)
                .limit(1)
                .fetchOptional();
    }

    /**
     * Serializes version-history writers for one opportunity by taking a
     * transaction-scoped Postgres advisory lock, held until the enclosing transaction
     * commits or rolls back.
     */
    public void lockHistory(int opportunityId) {
        // pg_advisory_xact_lock blocks until the lock is free; in autocommit mode it would be
        // released as soon as this statement ends, so it must run inside the transaction that does
        // the writes.
        dslContext.fetch(
                "SELECT pg_advisory_xact_lock(?, ?)", HISTORY_LOCK_NAMESPACE, opportunityId);
    }

    /**
     * Writes one version row with the next {@code version_no} for its opportunity and
     * returns its id. A {@code BACKFILL} insert uses {@code ON CONFLICT DO NOTHING} and
     * returns {@code null} when nothing was inserted.
     */
    public Long insert(NewVersion version) {
        // version_no is computed in the database as COALESCE(MAX, 0) + 1 over this opportunity:
        // with no rows it is 0 + 1 = 1, with a current maximum of 4 it is 5. Two writers holding
        // lockHistory in their transactions cannot read the same maximum at the same time.
        InsertSetMoreStep<OpportunityVersionRecord> insert = dslContext
                .insertInto(Tables.OPPORTUNITY_VERSION)
                .set(Tables.OPPORTUNITY_VERSION.OPPORTUNITY_ID, version.opportunityId())
                .set(
                        Tables.OPPORTUNITY_VERSION.VERSION_NO,
                        DSL.select(DSL.coalesce(
                                        DSL.max(Tables.OPPORTUNITY_VERSION.VERSION_NO),
                                        DSL.inline(0)).plus(1))
                                .from(Tables.OPPORTUNITY_VERSION)
                                .where(Tables.OPPORTUNITY_VERSION.OPPORTUNITY_ID.eq(version.opportunityId())))
                .set(Tables.OPPORTUNITY_VERSION.NOTICE_ID, version.noticeId())
                .set(Tables.OPPORTUNITY_VERSION.ORIGIN, version.origin())
                .set(Tables.OPPORTUNITY_VERSION.SOURCE_POSTED_DATE, version.sourcePostedDate())
                .set(Tables.OPPORTUNITY_VERSION.KIND, version.kind().name())
                .set(Tables.OPPORTUNITY_VERSION.SNAPSHOT, version.snapshot())
                .set(Tables.OPPORTUNITY_VERSION.CHANGES, version.changes())
                .set(Tables.OPPORTUNITY_VERSION.IMPORT_RUN_ID, version.importRunId());
        // Holds only the returned id column, or null when no row came back.
        OpportunityVersionRecord inserted;
        // Only BACKFILL rows skip a conflicting insert; every other kind has no ON CONFLICT
        // clause, so a conflict raises an exception rather than returning null.
        if (version.kind() == OpportunityVersionKind.BACKFILL) {
            // With DO NOTHING on a conflict, RETURNING yields no row and fetchOne gives null.
            inserted = insert.onConflictDoNothing()
                    .returning(Tables.OPPORTUNITY_VERSION.ID)
                    .fetchOne();
        } else {
            inserted = insert.returning(Tables.OPPORTUNITY_VERSION.ID).fetchOne();
        }
        // A null result therefore means a skipped BACKFILL insert, never a missing id on a normal
        // insert.
        return inserted == null ? null : inserted.getId();
    }

    /**
     * The timeline list in {@link #NEWEST_FIRST} order: the version's scalar columns,
     * the {@code notice_type} projected from the snapshot's {@code type} key, and the
     * {@code changes} jsonb — never the full {@code snapshot}.
     */
    public List<VersionSummary> findSummariesNewestFirst(int opportunityId) {
        // The snapshot itself is left out of the select list; only its type key is read, and it is
        // null when the snapshot has no such key.
        return dslContext
                .select(
                        Tables.OPPORTUNITY_VERSION.ID,
                        Tables.OPPORTUNITY_VERSION.VERSION_NO,
                        Tables.OPPORTUNITY_VERSION.NOTICE_ID,
                        Tables.OPPORTUNITY_VERSION.ORIGIN,
                        Tables.OPPORTUNITY_VERSION.SOURCE_POSTED_DATE,
                        Tables.OPPORTUNITY_VERSION.RECORDED_AT,
                        Tables.OPPORTUNITY_VERSION.KIND,
                        SNAPSHOT_NOTICE_TYPE,
                        Tables.OPPORTUNITY_VERSION.CHANGES,
                        Tables.OPPORTUNITY_VERSION.IMPORT_RUN_ID)
                .from(Tables.OPPORTUNITY_VERSION)
                .where(Tables.OPPORTUNITY_VERSION.OPPORTUNITY_ID.eq(opportunityId))
                .orderBy(NEWEST_FIRST)
                .fetch(row -> new VersionSummary(
                        row.get(Tables.OPPORTUNITY_VERSION.ID),
                        row.get(Tables.OPPORTUNITY_VERSION.VERSION_NO),
                        row.get(Tables.OPPORTUNITY_VERSION.NOTICE_ID),
                        row.get(Tables.OPPORTUNITY_VERSION.ORIGIN),
                        row.get(Tables.OPPORTUNITY_VERSION.SOURCE_POSTED_DATE),
                        row.get(Tables.OPPORTUNITY_VERSION.RECORDED_AT),
                        row.get(Tables.OPPORTUNITY_VERSION.KIND),
                        row.get(SNAPSHOT_NOTICE_TYPE),
                        row.get(Tables.OPPORTUNITY_VERSION.CHANGES),
                        row.get(Tables.OPPORTUNITY_VERSION.IMPORT_RUN_ID)));
    }

    /** The full version row with id {@code versionId}, if it belongs to this opportunity. */
    public Optional<OpportunityVersionRecord> findById(int opportunityId, long versionId) {
        // The opportunity filter means a version id that belongs to another opportunity yields
        // empty, not that row.
        return dslContext
                .selectFrom(Tables.OPPORTUNITY_VERSION)
                .where(Tables.OPPORTUNITY_VERSION.OPPORTUNITY_ID.eq(opportunityId))
                .and(Tables.OPPORTUNITY_VERSION.ID.eq(versionId))
                .fetchOptional();
    }

    /** Number of non-deleted queued documents in the workspace per import run id. */
    public Map<UUID, Integer> countDocumentsByRunId(int workspaceId, Collection<UUID> runIds) {
        // Returns early with an empty map, saving a round trip for no ids.
        if (runIds.isEmpty()) {
            return Map.of();
        }
        // Run ids that have no matching documents are absent from the map rather than mapped to 0.
        return dslContext
                .select(Tables.DOCUMENT_QUEUE.RUN_ID, DSL.count())
                .from(Tables.DOCUMENT_QUEUE)
                .where(Tables.DOCUMENT_QUEUE.RUN_ID.in(runIds))
                .and(Tables.DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.DOCUMENT_QUEUE.DELETED_AT.isNull())
                .groupBy(Tables.DOCUMENT_QUEUE.RUN_ID)
                .fetchMap(Tables.DOCUMENT_QUEUE.RUN_ID, DSL.count());
    }

    /** Non-deleted queued documents of one import run in the workspace, ordered by name. */
    public List<DocumentQueueRecord> findDocumentsByRunId(int workspaceId, UUID runId) {
        // Rows with a deleted_at value are excluded, so a deleted document never appears even if
        // it belongs to the run.
        return dslContext
                .selectFrom(Tables.DOCUMENT_QUEUE)
                .where(Tables.DOCUMENT_QUEUE.RUN_ID.eq(runId))
                .and(Tables.DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.DOCUMENT_QUEUE.DELETED_AT.isNull())
                .orderBy(Tables.DOCUMENT_QUEUE.NAME)
                .fetch();
    }

    /**
     * Id of the version of this opportunity tagged with {@code importRunId}, or empty;
     * the highest {@code version_no} wins if several match.
     */
    public Optional<Long> findIdByImportRunId(int opportunityId, java.util.UUID importRunId) {
        // Works like findNewestIdForNotice, but keyed by the import-run tag instead of the notice
        // id.
        return dslContext
                .select(Tables.OPPORTUNITY_VERSION.ID)
                .from(Tables.OPPORTUNITY_VERSION)
                .where(Tables.OPPORTUNITY_VERSION.OPPORTUNITY_ID.eq(opportunityId))
                .and(Tables.OPPORTUNITY_VERSION.IMPORT_RUN_ID.eq(importRunId))
                .orderBy(Tables.OPPORTUNITY_VERSION.VERSION_NO.desc())
                .limit(1)
                .fetchOptional(Tables.OPPORTUNITY_VERSION.ID);
    }

    /** Overwrites an existing version's import-run tag in place. */
    public void replaceImportRunId(long versionId, java.util.UUID importRunId) {
        // Filters by version id only, with no opportunity check; an unknown id updates zero rows
        // and the count is ignored.
        dslContext
                .update(Tables.OPPORTUNITY_VERSION)
                .set(Tables.OPPORTUNITY_VERSION.IMPORT_RUN_ID, importRunId)
                .where(Tables.OPPORTUNITY_VERSION.ID.eq(versionId))
                .execute();
    }

    /** Overwrites an existing version's {@code snapshot} in place. */
    public void replaceSnapshot(long versionId, org.jooq.JSONB snapshot) {
        // Like replaceImportRunId, there is no opportunity filter and an unknown id changes
        // nothing without any error.
        dslContext
                .update(Tables.OPPORTUNITY_VERSION)
                .set(Tables.OPPORTUNITY_VERSION.SNAPSHOT, snapshot)
                .where(Tables.OPPORTUNITY_VERSION.ID.eq(versionId))
                .execute();
    }

    /**
     * Retention trim: deletes as many rows as the opportunity's history exceeds
     * {@code maxRows} by. {@code BACKFILL} rows are deleted first, then the others,
     * each oldest {@code version_no} first.
     */
    public void trimTo(int opportunityId, int maxRows) {
        // For example, 12 rows with maxRows 10 give an excess of 2; a maxRows of 0 gives the full
        // count, so every row is deleted.
        int excess = dslContext.fetchCount(
                        Tables.OPPORTUNITY_VERSION, Tables.OPPORTUNITY_VERSION.OPPORTUNITY_ID.eq(opportunityId))
                - maxRows;
        // Also covers a history already at or under the limit, so nothing is deleted then.
        if (excess <= 0) {
            return;
        }
        // For the 12-row example with one BACKFILL row: that row is deleted, then the non-backfill
        // row with the lowest version_no, making 2 rows in all.
        dslContext.deleteFrom(Tables.OPPORTUNITY_VERSION)
                .where(Tables.OPPORTUNITY_VERSION.ID.in(DSL.select(
                                Tables.OPPORTUNITY_VERSION.ID)
                        .from(Tables.OPPORTUNITY_VERSION)
                        .where(Tables.OPPORTUNITY_VERSION.OPPORTUNITY_ID.eq(opportunityId))
                        // false sorts before true, so backfill rows come first.
                        .orderBy(
                                Tables.OPPORTUNITY_VERSION.KIND.ne(OpportunityVersionKind.BACKFILL.name()),
                                Tables.OPPORTUNITY_VERSION.VERSION_NO)
                        .limit(excess)))
                .execute();
    }

    /**
     * One timeline entry, filled column by column in findSummariesNewestFirst; the field order
     * here must follow the constructor call there.
     */
    public record VersionSummary(
            long id,
            int versionNo,
            String noticeId,
            String origin,
            OffsetDateTime sourcePostedDate,
            OffsetDateTime recordedAt,
            String kind,
            // The snapshot's `type` value, projected by SNAPSHOT_NOTICE_TYPE.
            String noticeType, JSONB changes,
            java.util.UUID importRunId) {}

    /** Derived projection: {@code snapshot ->> 'type'}. */
    private static final Field<String> SNAPSHOT_NOTICE_TYPE = DSL.field(
            "{0} ->> 'type'", String.class, Tables.OPPORTUNITY_VERSION.SNAPSHOT)
            .as("notice_type");

    /** A version the caller intends to insert. */
    public record NewVersion(
            int opportunityId,
            String noticeId,
            String origin,
            OffsetDateTime sourcePostedDate,
            OpportunityVersionKind kind,
            JSONB snapshot,
            JSONB changes,
            java.util.UUID importRunId) {}
}
