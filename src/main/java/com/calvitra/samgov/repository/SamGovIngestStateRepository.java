/*
 * Tracks SAM ingest state in a table with one row whose id is 1, holding the last ingested dataset
 * date plus an optional rejection timestamp and reason. Date reads and writes go through the
 * generated DAO, while the rejection columns are changed by direct jOOQ updates.
 * markIngestRejected creates the row first if needed, whereas clearIngestRejection touches only an
 * existing, currently rejected row.
 */
package com.calvitra.samgov.repository;

import static com.calvitra.documentstore.db.tables.SamGovIngestState.SAM_GOV_INGEST_STATE;
import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.name;

import com.calvitra.documentstore.db.tables.daos.SamGovIngestStateDao;
import com.calvitra.documentstore.db.tables.pojos.SamGovIngestState;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class SamGovIngestStateRepository {
    /**
     * Every query and DAO call targets this id; no other rows are read or written.
     */
    private static final short SINGLETON_ID = 1;

    private static final int MAX_REJECTION_REASON_LENGTH = 255;

    /**
     * Rejection columns are referenced by bare name rather than through the generated table class,
     * so the names must match the database columns exactly.
     */
    private static final Field<LocalDateTime> LAST_REJECTED_AT =
        field(name("last_rejected_at"), LocalDateTime.class);

    private static final Field<String> LAST_REJECTION_REASON =
        field(name("last_rejection_reason"), String.class);

    private final DSLContext dslContext;
    private final SamGovIngestStateDao dao;

    /**
     * The DAO is built from the injected context's configuration, so DAO calls and DSL queries
     * share the same connection settings.
     */
    @Autowired
    public SamGovIngestStateRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
        this.dao = new SamGovIngestStateDao(this.dslContext.configuration());
    }

    /**
     * Empty when the singleton row is missing or its date column is null.
     */
    public Optional<LocalDate> getLastIngestedDate() {
        return Optional.ofNullable(dao.findById(SINGLETON_ID))
            .map(SamGovIngestState::getLastIngestedSamDatasetDate);
    }

    /**
     * Only the date and audit fields change, so a recorded rejection survives this call and must
     * be cleared separately.
     */
    public void setLastIngestedDate(LocalDate date, String updatedBy) {
        SamGovIngestState row = dao.findById(SINGLETON_ID);
        if (row == null) {
            row = new SamGovIngestState();
            row.setId(SINGLETON_ID);
            row.setLastIngestedSamDatasetDate(date);
            row.setUpdatedAt(LocalDateTime.now());
            row.setUpdatedBy(updatedBy);
            dao.insert(row);
        } else {
            row.setLastIngestedSamDatasetDate(date);
            row.setUpdatedAt(LocalDateTime.now());
            row.setUpdatedBy(updatedBy);
            dao.update(row);
        }
    }

    /**
     * True only when row 1 exists and has last_rejected_at set; a missing row counts as not
     * rejected.
     */
    public boolean isLatestIngestRejected() {
        return dslContext.fetchExists(
            dslContext.selectOne()
                .from(SAM_GOV_INGEST_STATE)
                .where(SAM_GOV_INGEST_STATE.ID.eq(SINGLETON_ID))
                .and(LAST_REJECTED_AT.isNotNull())
        );
    }

    public void markIngestRejected(String reason, String updatedBy) {
        // Without this insert-if-absent step, the UPDATE below would match no row and the
        // rejection would silently be lost.
        ensureSingletonRowExists();
        dslContext.update(SAM_GOV_INGEST_STATE)
            .set(LAST_REJECTED_AT, LocalDateTime.now())
            .set(LAST_REJECTION_REASON, truncateReason(reason))
            .set(SAM_GOV_INGEST_STATE.UPDATED_AT, LocalDateTime.now())
            .set(SAM_GOV_INGEST_STATE.UPDATED_BY, updatedBy)
            .where(SAM_GOV_INGEST_STATE.ID.eq(SINGLETON_ID))
            .execute();
    }

    /**
     * The LAST_REJECTED_AT filter makes this a no-op, leaving even the audit fields unchanged,
     * when nothing is rejected or the row is missing.
     */
    public void clearIngestRejection(String updatedBy) {
        dslContext.update(SAM_GOV_INGEST_STATE)
            .setNull(LAST_REJECTED_AT)
            .setNull(LAST_REJECTION_REASON)
            .set(SAM_GOV_INGEST_STATE.UPDATED_AT, LocalDateTime.now())
            .set(SAM_GOV_INGEST_STATE.UPDATED_BY, updatedBy)
            .where(SAM_GOV_INGEST_STATE.ID.eq(SINGLETON_ID))
            .and(LAST_REJECTED_AT.isNotNull())
            .execute();
    }

    /**
     * Inserts only the id column; an existing row is left unchanged.
     */
    private void ensureSingletonRowExists() {
        dslContext.insertInto(SAM_GOV_INGEST_STATE)
            .set(SAM_GOV_INGEST_STATE.ID, SINGLETON_ID)
            .onConflict(SAM_GOV_INGEST_STATE.ID)
            .doNothing()
            .execute();
    }

    /**
     * Example: a 300-character reason is cut to its first 255 characters; null and shorter strings
     * are returned as given.
     */
    private String truncateReason(String reason) {
        if (reason == null || reason.length() <= MAX_REJECTION_REASON_LENGTH) return reason;
        return reason.substring(0, MAX_REJECTION_REASON_LENGTH);
    }
}
