/*
 * Stores per style guide which proofing checks are switched on or off, overriding each check's
 * usual state. findOverrides reads them all into a map keyed by check id; saveOverride inserts or
 * updates one check's row together with who changed it and when.
 */
package com.calvitra.styleguide.repository;

import static com.calvitra.documentstore.db.Tables.PROOFING_CHECK_OVERRIDES;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * A style guide's overrides of the enabled state of proofing checks.
 */
@Repository
@RequiredArgsConstructor
public class ProofingCheckOverrideRepository {

    private final DSLContext dslContext;

    /**
     * @return check identifier to its overridden enabled state
     */
    public Map<String, Boolean> findOverrides(final int styleGuideId) {
        // A check with no row is absent from the map, meaning the style guide doesn't override it;
        // a style guide with no overrides gives an empty map.
        return dslContext.select(PROOFING_CHECK_OVERRIDES.CHECK_ID, PROOFING_CHECK_OVERRIDES.ENABLED)
                         .from(PROOFING_CHECK_OVERRIDES)
                         .where(PROOFING_CHECK_OVERRIDES.STYLE_GUIDE_ID.eq(styleGuideId))
                         .fetchMap(PROOFING_CHECK_OVERRIDES.CHECK_ID, PROOFING_CHECK_OVERRIDES.ENABLED);
    }

    /**
     * An upsert: a second call for the same style guide and check rewrites the existing row rather
     * than adding one.
     */
    public void saveOverride(final int styleGuideId,
                             final String checkId,
                             final boolean enabled,
                             final String username) {
        // One timestamp is taken so the insert and the update branch write the same value.
        final LocalDateTime now = LocalDateTime.now();

        // ON CONFLICT on style guide id and check id needs a unique constraint or index on that
        // column pair in the database, or the statement fails.
        dslContext.insertInto(PROOFING_CHECK_OVERRIDES)
                  .set(PROOFING_CHECK_OVERRIDES.STYLE_GUIDE_ID, styleGuideId)
                  .set(PROOFING_CHECK_OVERRIDES.CHECK_ID, checkId)
                  .set(PROOFING_CHECK_OVERRIDES.ENABLED, enabled)
                  .set(PROOFING_CHECK_OVERRIDES.UPDATED_BY, username)
                  .set(PROOFING_CHECK_OVERRIDES.LAST_UPDATED, now)
                  .onConflict(PROOFING_CHECK_OVERRIDES.STYLE_GUIDE_ID, PROOFING_CHECK_OVERRIDES.CHECK_ID)
                  .doUpdate()
                  .set(PROOFING_CHECK_OVERRIDES.ENABLED, enabled)
                  .set(PROOFING_CHECK_OVERRIDES.UPDATED_BY, username)
                  .set(PROOFING_CHECK_OVERRIDES.LAST_UPDATED, now)
                  .execute();
    }

}
