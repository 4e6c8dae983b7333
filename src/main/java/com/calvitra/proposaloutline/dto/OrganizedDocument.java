/*
 * The organized content of an outline's documents: the merged sections by name, the required
 * points extracted, and how many batches ran, failed and how many sections were capped.
 */
package com.calvitra.proposaloutline.dto;

import java.util.List;
import java.util.Map;

public record OrganizedDocument(Map<String, String> sections, List<RequiredPoint> requiredPoints,
                                int totalBatches, int failedBatches, int cappedSections) {

    /** Nothing organized: no sections, no points, no batches. */
    public static OrganizedDocument empty() {
        return new OrganizedDocument(Map.of(), List.of(), 0, 0, 0);
    }
}
