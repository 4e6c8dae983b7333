/*
 * Keeps one state row per ingest source, keyed by SOURCE, holding the latest accepted dataset date
 * and the latest rejection with its reason. Both writers are PostgreSQL-style upserts on SOURCE,
 * which needs a unique constraint on that column: the first call for a source inserts, later calls
 * update. A successful ingest clears any recorded rejection, while a rejection leaves the last
 * ingested date untouched.
 */
package com.calvitra.samgov.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_INGEST_STATE;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class OpportunityIngestStateRepository {
    /**
     * Upper bound applied to stored rejection reasons.
     */
    private static final int MAX_REJECTION_REASON_LENGTH = 255;

    private final DSLContext dslContext;

    /**
     * Empty when the source has no row yet.
     */
    public Optional<LocalDate> getLastIngestedDate(String source) {
        return dslContext.select(OPPORTUNITY_INGEST_STATE.LAST_INGESTED_DATASET_DATE)
            .from(OPPORTUNITY_INGEST_STATE)
            .where(OPPORTUNITY_INGEST_STATE.SOURCE.eq(source))
            .fetchOptional(OPPORTUNITY_INGEST_STATE.LAST_INGESTED_DATASET_DATE);
    }

    /**
     * On insert the rejection columns are simply not set; on conflict they are nulled, so an
     * accepted dataset always wipes an earlier rejection for that source.
     */
    public void recordIngested(String source, LocalDate datasetDate, String updatedBy) {
        dslContext.insertInto(OPPORTUNITY_INGEST_STATE)
            .set(OPPORTUNITY_INGEST_STATE.SOURCE, source)
            .set(OPPORTUNITY_INGEST_STATE.LAST_INGESTED_DATASET_DATE, datasetDate)
            .set(OPPORTUNITY_INGEST_STATE.UPDATED_AT, LocalDateTime.now())
            .set(OPPORTUNITY_INGEST_STATE.UPDATED_BY, updatedBy)
            .onConflict(OPPORTUNITY_INGEST_STATE.SOURCE)
            .doUpdate()
            .set(OPPORTUNITY_INGEST_STATE.LAST_INGESTED_DATASET_DATE, datasetDate)
            .setNull(OPPORTUNITY_INGEST_STATE.LAST_REJECTED_AT)
            .setNull(OPPORTUNITY_INGEST_STATE.LAST_REJECTION_REASON)
            .set(OPPORTUNITY_INGEST_STATE.UPDATED_AT, LocalDateTime.now())
            .set(OPPORTUNITY_INGEST_STATE.UPDATED_BY, updatedBy)
            .execute();
    }

    public void recordRejected(String source, String reason, String updatedBy) {
        // Example: a 300-character reason is stored as its first 255 characters; null or shorter
        // reasons pass through unchanged.
        String truncated = reason != null && reason.length() > MAX_REJECTION_REASON_LENGTH
            ? reason.substring(0, MAX_REJECTION_REASON_LENGTH)
            : reason;
        // The conflict branch overwrites only rejection and audit columns, so
        // LAST_INGESTED_DATASET_DATE keeps its previous value, or stays unset for a new source.
        dslContext.insertInto(OPPORTUNITY_INGEST_STATE)
            .set(OPPORTUNITY_INGEST_STATE.SOURCE, source)
            .set(OPPORTUNITY_INGEST_STATE.LAST_REJECTED_AT, LocalDateTime.now())
            .set(OPPORTUNITY_INGEST_STATE.LAST_REJECTION_REASON, truncated)
            .set(OPPORTUNITY_INGEST_STATE.UPDATED_AT, LocalDateTime.now())
            .set(OPPORTUNITY_INGEST_STATE.UPDATED_BY, updatedBy)
            .onConflict(OPPORTUNITY_INGEST_STATE.SOURCE)
            .doUpdate()
            .set(OPPORTUNITY_INGEST_STATE.LAST_REJECTED_AT, LocalDateTime.now())
            .set(OPPORTUNITY_INGEST_STATE.LAST_REJECTION_REASON, truncated)
            .set(OPPORTUNITY_INGEST_STATE.UPDATED_AT, LocalDateTime.now())
            .set(OPPORTUNITY_INGEST_STATE.UPDATED_BY, updatedBy)
            .execute();
    }

}
