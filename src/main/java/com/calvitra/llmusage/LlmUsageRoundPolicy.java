/*
 * Sets which frameworks a round correlates and the two deadlines LlmUsageRound schedules: the
 * short grace before any execution starts, and the longer wait for termination. The compact
 * constructor rejects nulls and keeps its own copy of the framework set.
 */
package com.calvitra.llmusage;

import com.calvitra.systemaisettings.model.AiFramework;

import java.time.Duration;
import java.util.EnumSet;
import java.util.Set;

/**
 * The round's scope and timing: which frameworks are correlated, how long a
 * round waits for a first execution, and how long it waits for termination.
 */
public record LlmUsageRoundPolicy(
        Set<AiFramework> transportInstrumented,
        Duration undispatchedGrace,
        Duration closingDeadline) {

    /**
     * Correlates every framework, with a five second grace for dispatch and
     * a two minute closing deadline.
     */
    public static final LlmUsageRoundPolicy DEFAULT = new LlmUsageRoundPolicy(
        EnumSet.allOf(AiFramework.class), Duration.ofSeconds(5), Duration.ofMinutes(2));

    /**
     * All three settings are required. The durations themselves are not range-checked.
     */
    public LlmUsageRoundPolicy {
        if (transportInstrumented == null || undispatchedGrace == null
                || closingDeadline == null) {
            throw new IllegalArgumentException("Every round policy setting is required");
        }
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so the empty case
        // is built separately. Either branch leaves the record with a set of its own that the
        // caller's set cannot change.
        transportInstrumented = transportInstrumented.isEmpty()
            ? EnumSet.noneOf(AiFramework.class) : EnumSet.copyOf(transportInstrumented);
    }

    /** Whether attempts on this framework are correlated through a round. */
    public boolean correlates(AiFramework framework) {
        // An empty set correlates no framework.
        return transportInstrumented.contains(framework);
    }
}
