/*
 * Remembers, per archived SAM.gov source file, the SHA-256 of the dataset last ingested from it, so
 * an unchanged fiscal year is not downloaded again.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_INGEST_LOG;

import java.time.OffsetDateTime;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class ArchivedIngestLogRepository {

    private final DSLContext dslContext;

    /**
     * Empty when the source file has never been ingested. The stored hash is then compared with a
     * newly computed one.
     */
    public Optional<String> findSha(String sourceFile) {
        return dslContext.select(OPPORTUNITY_SEARCH_INGEST_LOG.SHA256)
                .from(OPPORTUNITY_SEARCH_INGEST_LOG)
                .where(OPPORTUNITY_SEARCH_INGEST_LOG.SOURCE_FILE.eq(sourceFile))
                .fetchOptional(OPPORTUNITY_SEARCH_INGEST_LOG.SHA256);
    }

    public void recordIngest(String sourceFile, String sha256) {
        // Takes one timestamp so the insert branch and the conflict-update branch write the same
        // time.
        OffsetDateTime now = OffsetDateTime.now();
        // Upserts on SOURCE_FILE, so each file keeps exactly one row. A new ingest overwrites its
        // hash and time, and ON CONFLICT needs a unique constraint on that column. For example, a
        // second ingest of the same file replaces the earlier hash.
        dslContext.insertInto(OPPORTUNITY_SEARCH_INGEST_LOG)
                .set(OPPORTUNITY_SEARCH_INGEST_LOG.SOURCE_FILE, sourceFile)
                .set(OPPORTUNITY_SEARCH_INGEST_LOG.SHA256, sha256)
                .set(OPPORTUNITY_SEARCH_INGEST_LOG.INGESTED_AT, now)
                .onConflict(OPPORTUNITY_SEARCH_INGEST_LOG.SOURCE_FILE)
                .doUpdate()
                .set(OPPORTUNITY_SEARCH_INGEST_LOG.SHA256, sha256)
                .set(OPPORTUNITY_SEARCH_INGEST_LOG.INGESTED_AT, now)
                .execute();
    }
}
