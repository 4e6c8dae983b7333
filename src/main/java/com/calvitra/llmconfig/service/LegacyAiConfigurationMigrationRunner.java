/*
 * Runs the legacy AI configuration migration once at startup if LLM_PER_FEATURE_ROUTING is already
 * on, and again on every event that turns that flag on. Any event for that flag, on or off, is
 * followed by a pass over every LlmFeature that sweeps those the gate reports unavailable. The
 * routing mode is marked migrated only after migrateIfDue returns normally. The gate and sweep
 * service are field-injected with @Lazy, so Spring supplies proxies that resolve the real beans on
 * first use during a sweep.
 */
package com.calvitra.llmconfig.service;

import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagChangedEvent;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.systemaisettings.service.AiFeatureDisableSweepService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Runs {@link LegacyAiConfigurationMigration} at startup and whenever per-feature routing is
 * switched on, and sweeps features that are no longer available whenever the flag is switched.
 *
 * <p>A migration failure is contained here and never propagates. The migration is marked as done
 * only on success, so it simply runs again later.
 */
@Component
@Slf4j
@RequiredArgsConstructor
public class LegacyAiConfigurationMigrationRunner implements ApplicationRunner {

    private final FeatureFlagService featureFlagService;
    private final LegacyAiConfigurationMigration migration;
    private final LlmRoutingMode routingMode;

    /** The feature's gate. */
    @Lazy
    @Autowired
    private LlmFeatureGate llmFeatureGate;

    /** Disables features that are not available. See the sweep below. */
    @Lazy
    @Autowired
    private AiFeatureDisableSweepService disableSweepService;

    @Override
    public void run(ApplicationArguments args) {
        // With the flag off at startup nothing runs here, not even the sweep; sweeping only
        // follows flag-change events.
        if (featureFlagService.isEnabled(FeatureFlag.LLM_PER_FEATURE_ROUTING)) {
            migrateSafely();
        }
    }

    @EventListener
    public void onFeatureFlagChanged(FeatureFlagChangedEvent event) {
        if (event.flag() != FeatureFlag.LLM_PER_FEATURE_ROUTING) {
            return;
        }

        // Turning the flag off skips the migration but still reaches the sweep below.
        if (event.enabled()) {
            migrateSafely();
        }

        // Runs after the migration, whichever way the flag went.
        sweepUnavailableFeatures();
    }

    /** Sweep failures are contained and logged per feature. */
    private void sweepUnavailableFeatures() {
        for (LlmFeature feature : LlmFeature.values()) {
            // The try sits inside the loop, so a failure on one feature is logged and the
            // remaining features are still checked.
            try {
                if (!llmFeatureGate.isAvailable(feature)) {
                    disableSweepService.sweepFeature(feature);
                }
            } catch (RuntimeException ex) {
                log.error("Could not sweep {} after per-feature routing was switched", feature.getPublicName(), ex);
            }
        }
    }

    /** Migration failure is contained: it must never stop the flag going on. */
    private void migrateSafely() {
        try {
            migration.migrateIfDue();
            // Reached only if migrateIfDue did not throw; a RuntimeException from either call
            // lands in the same catch, leaving nothing marked, so the next trigger tries again.
            routingMode.markLegacyConfigurationMigrated();
        } catch (RuntimeException ex) {
            log.error(
                    "Legacy AI configuration migration failed and was rolled back; it will be retried at "
                            + "the next startup or when per-feature routing is next switched on. The "
                            + "previous AI configuration stays in use until it succeeds.",
                    ex);
        }
    }
}
