/*
 * Checks that the feature-flag service takes its overrides from the override table on each
 * reconcile, not only from changes made through the service. A row is written straight to the
 * database with the opposite of the flag's default, as another instance would write it, and
 * reconcile must make isEnabled report it. Once the row is deleted, a second reconcile must bring
 * the flag back to its default.
 */
package com.calvitra.featureflag;

import static com.calvitra.documentstore.db.tables.FeatureFlagOverrides.FEATURE_FLAG_OVERRIDES;
import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.IntegrationTest;

import java.time.OffsetDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The scheduled reconcile picks up overrides written by another instance. */
class FeatureFlagReconcileTest extends IntegrationTest {

    @Autowired
    private FeatureFlagService featureFlagService;

    @Test
    void reconcileAppliesAndRemovesAnOverrideFromTheDatabase() {
        FeatureFlag flag = FeatureFlag.VISI_EVERYWHERE;
        try {
            // Storing the negation of the default makes the override observable: if reconcile
            // ignored the row, isEnabled would still return the default and the assertion below
            // would fail.
            dsl.insertInto(FEATURE_FLAG_OVERRIDES)
                    .set(FEATURE_FLAG_OVERRIDES.PUBLIC_NAME, flag.getPublicName())
                    .set(FEATURE_FLAG_OVERRIDES.ENABLED, !flag.isDefaultEnabled())
                    .set(FEATURE_FLAG_OVERRIDES.UPDATED_AT, OffsetDateTime.now())
                    .set(FEATURE_FLAG_OVERRIDES.UPDATED_BY, "other-instance")
                    .execute();

            featureFlagService.reconcile();
            assertThat(featureFlagService.isEnabled(flag)).isEqualTo(!flag.isDefaultEnabled());
        } finally {
            // The delete sits in finally so a failed assertion cannot leave the override behind
            // for later tests that share the database.
            dsl.deleteFrom(FEATURE_FLAG_OVERRIDES).where(FEATURE_FLAG_OVERRIDES.PUBLIC_NAME.eq(flag.getPublicName())).execute();
        }

        // With the row gone, this reconcile must drop the override it applied earlier rather than
        // keep its last known value.
        featureFlagService.reconcile();
        assertThat(featureFlagService.isEnabled(flag)).isEqualTo(flag.isDefaultEnabled());
    }
}
