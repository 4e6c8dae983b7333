package com.calvitra.featureflag;

/**
 * Published when a feature flag's resolved value changes at runtime.
 *
 * <p>It is published in two situations: when a value is changed through
 * {@link FeatureFlagService}, and when the service's periodic {@code reconcile()} notices a
 * change made elsewhere. A change that leaves the resolved value the same is not published.</p>
 *
 * @param flag the flag whose resolved value changed
 * @param enabled the value it now resolves to
 */
public record FeatureFlagChangedEvent(FeatureFlag flag, boolean enabled) {
}
