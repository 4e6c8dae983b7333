/*
 * Stores per-flag on/off overrides in the feature flag overrides table through jOOQ, one row per
 * public name. findAll loads every row into a map for lookup. upsert creates or replaces a flag's
 * override with the current time and the acting user. delete removes the override entirely. Each
 * write method is marked @Transactional.
 */
package com.calvitra.featureflag.repository;

import static com.calvitra.documentstore.db.tables.FeatureFlagOverrides.FEATURE_FLAG_OVERRIDES;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@RequiredArgsConstructor
@Slf4j
public class FeatureFlagOverrideRepository {

    private final DSLContext dslContext;

    /**
     * Builds a new map on every call, keyed by public name. An empty table gives an empty map. A
     * null enabled column becomes false through Boolean.TRUE.equals.
     */
    public Map<String, FeatureFlagOverrideRecord> findAll() {
        Map<String, FeatureFlagOverrideRecord> result = new HashMap<>();
        dslContext.selectFrom(FEATURE_FLAG_OVERRIDES)
                .fetch()
                .forEach(row -> result.put(
                        row.getPublicName(),
                        new FeatureFlagOverrideRecord(
                                row.getPublicName(),
                                Boolean.TRUE.equals(row.getEnabled()),
                                row.getUpdatedAt(),
                                row.getUpdatedBy())));
        return result;
    }

    @Transactional
    public void upsert(String publicName, boolean enabled, String updatedBy) {
        dslContext.insertInto(FEATURE_FLAG_OVERRIDES)
                .set(FEATURE_FLAG_OVERRIDES.PUBLIC_NAME, publicName)
                .set(FEATURE_FLAG_OVERRIDES.ENABLED, enabled)
                .set(FEATURE_FLAG_OVERRIDES.UPDATED_AT, OffsetDateTime.now())
                .set(FEATURE_FLAG_OVERRIDES.UPDATED_BY, updatedBy)
                .onConflict(FEATURE_FLAG_OVERRIDES.PUBLIC_NAME)
                .doUpdate()
                .set(FEATURE_FLAG_OVERRIDES.ENABLED, enabled)
                .set(FEATURE_FLAG_OVERRIDES.UPDATED_AT, OffsetDateTime.now())
                .set(FEATURE_FLAG_OVERRIDES.UPDATED_BY, updatedBy)
                .execute();
    }

    @Transactional
    public void delete(String publicName) {
        dslContext.deleteFrom(FEATURE_FLAG_OVERRIDES)
                .where(FEATURE_FLAG_OVERRIDES.PUBLIC_NAME.eq(publicName))
                .execute();
    }
}
