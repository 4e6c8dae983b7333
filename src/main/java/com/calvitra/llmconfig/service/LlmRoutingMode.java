/*
 * Answers which of three modes per-feature LLM routing is in by combining the rollout feature flag
 * with the read-only state from llmConfigModeService. The flag and the read-only state are read
 * fresh on every call. The migration latch lives only in this component's memory and only ever
 * moves from false to true. So allowsFallback turns false only once the flag is on, the
 * configuration is writable and markLegacyConfigurationMigrated has been called.
 */
package com.calvitra.llmconfig.service;

import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The mode switch for per-feature routing.
 *
 * <p>The rollout flag is checked first, the config mode second:
 * <ol>
 *   <li>{@link FeatureFlag#LLM_PER_FEATURE_ROUTING} off → legacy behaviour, fallback stays on.</li>
 *   <li>flag on, read-only config mode → the assignments are not consulted and fallback stays on.</li>
 *   <li>flag on, writable config mode → resolution follows the feature assignments, and the
 *       fallback is retired once the legacy configuration has been migrated.</li>
 * </ol>
 */
@Component
@RequiredArgsConstructor
public class LlmRoutingMode {

    private final FeatureFlagService featureFlagService;
    private final LlmConfigModeService llmConfigModeService;

    /**
     * Latch: set {@code true} once the legacy configuration has been migrated. Until then the
     * legacy fallback stays enabled.
     */
    private final AtomicBoolean legacyConfigurationMigrated = new AtomicBoolean(false);

    /** Whether AI stages read the per-feature assignments at all (the rollout flag). */
    public boolean usesAssignments() {
        return featureFlagService.isEnabled(FeatureFlag.LLM_PER_FEATURE_ROUTING);
    }

    /** Whether the runtime path consults the assignment tables. */
    public boolean consultsAssignments() {
        // Short-circuits: with the flag off the read-only state is not queried. With the flag on
        // and the configuration read-only it yields false, even though usesAssignments is true.
        return usesAssignments() && !llmConfigModeService.isReadOnly();
    }

    /** Whether the configuration surfaces must answer as read-only. */
    public boolean isConfigurationReadOnly() {
        return llmConfigModeService.isReadOnly();
    }

    /**
     * Whether the silent fallback to the legacy active configuration stays enabled: it does
     * while the flag is off, the configuration is read-only, or the legacy configuration has
     * not yet been migrated.
     */
    public boolean allowsFallback() {
        // Any one condition keeps the fallback. For example, flag on, writable and latch still
        // false gives true. It becomes false only after the latch is set, and turning the flag off
        // later makes it true again through the first condition.
        return !usesAssignments()
                || llmConfigModeService.isReadOnly()
                || !legacyConfigurationMigrated.get();
    }

    /** Records that the legacy configuration has been migrated, retiring the fallback. */
    public void markLegacyConfigurationMigrated() {
        // Idempotent. Nothing here resets the latch, so it stays set for the lifetime of this
        // bean.
        legacyConfigurationMigrated.set(true);
    }
}
