/*
 * Immutable description of what a usage query covers: one workspace, the call sources and features
 * to count, the retention cutoff and an optional single user. The compact constructor copies the
 * collections so the scope cannot change after it is built. The four-argument constructor builds
 * the unnarrowed, whole-workspace form.
 */
package com.calvitra.llmusage.report;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Set;

/**
 * Who-and-what slice a usage timeline covers.
 *
 * <p>Every slice comes from a workspace.
 *
 * @param workspaceId workspace to report
 * @param sources sources included
 * @param features features included
 * @param retainedSince the oldest event kept; nothing older is counted
 * @param userName user to narrow to, or {@code null} for the whole workspace
 */
public record LlmUsageTimelineScope(int workspaceId,
                                    Set<String> sources,
                                    List<String> features,
                                    OffsetDateTime retainedSince,
                                    String userName) {

    public LlmUsageTimelineScope {
        // Set.copyOf and List.copyOf give unmodifiable copies and throw on a null collection or
        // null elements. The features list keeps its order.
        sources = Set.copyOf(sources);
        features = List.copyOf(features);
    }

    /** The workspace-wide slice, not narrowed to one user. */
    public LlmUsageTimelineScope(int workspaceId, Set<String> sources, List<String> features,
            OffsetDateTime retainedSince) {
        // Delegates with a null user, which marks the scope as workspace-wide.
        this(workspaceId, sources, features, retainedSince, null);
    }
}
