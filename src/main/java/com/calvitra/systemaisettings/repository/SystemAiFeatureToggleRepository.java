/*
 * Keeps one enabled flag per feature name in a single table. findAll and findState read it, and
 * upsert writes a row in place keyed by feature. lockForUpdate takes one database-wide advisory
 * lock so that callers' read-check-write sequences run one at a time. The lock only holds inside
 * the caller's transaction, so lockForUpdate, the fresh read and upsert must all run in that same
 * transaction.
 */
package com.calvitra.systemaisettings.repository;

import static com.calvitra.documentstore.db.Tables.SYSTEM_AI_FEATURE_TOGGLE;

import com.calvitra.systemaisettings.dto.AiFeatureStateDto;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Persistence for the server-level AI feature toggle — a flat registry of per-feature states;
 * a feature without a row has no stored state. Mutations go through {@link #upsert}, but callers
 * that read-check-write across a transactional section should first serialize on
 * {@link #lockForUpdate}.
 */
@Slf4j
@Repository
@RequiredArgsConstructor
public class SystemAiFeatureToggleRepository {

    private final DSLContext dslContext;

    /**
     * Full registry as a map of feature to enabled state. Features without a row have no entry here.
     */
    public Map<String, Boolean> findAll() {
        // A row whose enabled column is null maps to false rather than being skipped, so every
        // stored feature appears as a key; rows (a, true) and (b, null) give {a=true, b=false}.
        Map<String, Boolean> result = new HashMap<>();
        dslContext.selectFrom(SYSTEM_AI_FEATURE_TOGGLE)
                .fetch()
                .forEach(r -> result.put(r.getFeature(), Boolean.TRUE.equals(r.getEnabled())));
        return result;
    }

    /** The explicit state, if a row exists for the feature. */
    public Optional<AiFeatureStateDto> findState(String feature) {
        return dslContext.selectFrom(SYSTEM_AI_FEATURE_TOGGLE)
                .where(SYSTEM_AI_FEATURE_TOGGLE.FEATURE.eq(feature))
                .fetchOptional()
                .map(r -> new AiFeatureStateDto(r.getFeature(),
                        Boolean.TRUE.equals(r.getEnabled()), r.getUpdatedBy(), r.getUpdatedAt()));
    }

    /**
     * Acquire a transaction-scoped advisory lock serializing every toggle mutation.
     * Call this at the start of a caller-level {@code @Transactional} that read-checks-writes,
     * so the check also happens fresh behind the lock.
     */
    public void lockForUpdate() {
        // The lock is released only when the surrounding transaction ends; outside one, the
        // statement's own transaction ends at once and nothing stays locked. Every caller hashes
        // the same constant text, so all toggle writers queue on one key.
        dslContext.execute("SELECT pg_advisory_xact_lock(hashtext('system_ai_feature_toggle'))");
    }

    /** Insert-or-update the feature's state in one statement. */
    @Transactional
    public void upsert(String feature, boolean enabled, String updatedBy) {
        // One timestamp serves both the insert and the update branch. Under Spring's default
        // propagation the method joins a caller's open transaction, so a lock taken by
        // lockForUpdate still covers this write. A second call for the same feature overwrites
        // enabled, updatedBy and updatedAt instead of adding a row.
        LocalDateTime now = LocalDateTime.now();
        dslContext.insertInto(SYSTEM_AI_FEATURE_TOGGLE)
                .set(SYSTEM_AI_FEATURE_TOGGLE.FEATURE, feature)
                .set(SYSTEM_AI_FEATURE_TOGGLE.ENABLED, enabled)
                .set(SYSTEM_AI_FEATURE_TOGGLE.UPDATED_AT, now)
                .set(SYSTEM_AI_FEATURE_TOGGLE.UPDATED_BY, updatedBy)
                .onConflict(SYSTEM_AI_FEATURE_TOGGLE.FEATURE)
                .doUpdate()
                .set(SYSTEM_AI_FEATURE_TOGGLE.ENABLED, enabled)
                .set(SYSTEM_AI_FEATURE_TOGGLE.UPDATED_AT, now)
                .set(SYSTEM_AI_FEATURE_TOGGLE.UPDATED_BY, updatedBy)
                .execute();
        log.info("AI feature toggle set: feature={}, enabled={}, updatedBy={}", feature, enabled, updatedBy);
    }
}
