/*
 * Validates and carries the attribution of one model call: its initiator, the feature it is
 * charged to, and an optional sub-feature. The compact constructor rejects a missing initiator or
 * feature, a system initiator on any feature but the health check, and a sub-feature the feature
 * does not own. The factory and the with-methods all go through that constructor, so every
 * instance obeys these rules.
 */
package com.calvitra.llmusage;

/**
 * Who caused a call, and which feature it is charged to.
 *
 * <p>It can carry a {@link LlmUsageSubFeature}, which names a component
 * <em>inside</em> a feature; the sub-feature must belong to that feature.
 *
 * <p>A system initiator is only accepted for
 * {@link LlmUsageFeature#SYSTEM_HEALTH_CHECK}.
 */
public record LlmCallAttribution(
        LlmCallInitiator initiator,
        LlmUsageFeature feature,
        LlmUsageSubFeature subFeature) {

    public LlmCallAttribution {
        if (initiator == null || feature == null) {
            throw new IllegalArgumentException("initiator and feature are required");
        }
        // Runs after the null check, so isSystem() cannot throw; e.g. unauthenticatedSystem()
        // paired with any feature other than SYSTEM_HEALTH_CHECK is rejected.
        if (initiator.isSystem() && feature != LlmUsageFeature.SYSTEM_HEALTH_CHECK) {
            throw new IllegalArgumentException(
                    "Only " + LlmUsageFeature.SYSTEM_HEALTH_CHECK.getKey()
                            + " may run without a user; " + feature.getKey()
                            + " lost its initiator");
        }
        if (subFeature != null && !subFeature.belongsTo(feature)) {
            throw new IllegalArgumentException(
                    subFeature.getKey() + " cannot be charged to " + feature.getKey());
        }
    }

    public static LlmCallAttribution of(LlmCallInitiator initiator, LlmUsageFeature feature) {
        return new LlmCallAttribution(initiator, feature, null);
    }

    /** Tags this call as one piece of {@link #feature()}'s work. */
    public LlmCallAttribution withSubFeature(LlmUsageSubFeature subFeature) {
        return new LlmCallAttribution(initiator, feature, subFeature);
    }

    /** A JSON repair pass charged to the same feature. */
    public LlmCallAttribution forJsonRepair() {
        // Goes through the constructor, so it throws when JSON_REPAIR does not belong to this
        // feature.
        return withSubFeature(LlmUsageSubFeature.JSON_REPAIR);
    }

    /** Whether the feature bills its initiator and the initiator has a workspace. */
    public boolean chargedToInitiator() {
        // False for a user call without a workspace, and always false for a system initiator,
        // whose workspace must be null.
        return feature.isChargedToInitiator() && initiator.workspaceId() != null;
    }
}
