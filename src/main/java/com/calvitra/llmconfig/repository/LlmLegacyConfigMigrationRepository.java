/*
 * Callers take lockForMigration, then claim, continue only on true, and finish with recordOutcome.
 * Nothing here opens a transaction, so the caller's transaction decides when the lock is released.
 */
package com.calvitra.llmconfig.repository;

import static com.calvitra.documentstore.db.tables.LlmLegacyConfigMigration.LLM_LEGACY_CONFIG_MIGRATION;

import com.calvitra.llmconfig.model.LegacyConfigMigrationOutcome;

import java.time.OffsetDateTime;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * Once-only state for the legacy LLM config migration: a singleton row records its outcome, and a
 * transaction advisory lock keeps replicas from running it concurrently.
 */
@Repository
@RequiredArgsConstructor
public class LlmLegacyConfigMigrationRepository {

    private static final short SINGLETON_ID = 1;

    private final DSLContext dslContext;

    /** Blocks until the migration advisory lock is held, for the enclosing transaction. */
    public void lockForMigration() {
        // hashtext turns the fixed name into the integer key, so all replicas wait on the same
        // lock.
        dslContext.execute("SELECT pg_advisory_xact_lock(hashtext('llm_legacy_config_migration'))");
    }

    /** Atomically records the start of a run; true only when no migration row existed yet. */
    public boolean claim() {
        // Any existing row, whatever its outcome, makes execute return 0, so a finished run is
        // never claimed again.
        return dslContext.insertInto(LLM_LEGACY_CONFIG_MIGRATION)
                .set(LLM_LEGACY_CONFIG_MIGRATION.OUTCOME, LegacyConfigMigrationOutcome.IN_PROGRESS.name())
                .onConflict(LLM_LEGACY_CONFIG_MIGRATION.ID)
                .doNothing()
                .execute() == 1;
    }

    /**
     * If the singleton row is missing, zero rows change and no error is raised.
     */
    public void recordOutcome(final LegacyConfigMigrationOutcome outcome) {
        dslContext.update(LLM_LEGACY_CONFIG_MIGRATION)
                .set(LLM_LEGACY_CONFIG_MIGRATION.OUTCOME, outcome.name())
                .set(LLM_LEGACY_CONFIG_MIGRATION.COMPLETED_AT, OffsetDateTime.now())
                .where(LLM_LEGACY_CONFIG_MIGRATION.ID.eq(SINGLETON_ID))
                .execute();
    }
}
