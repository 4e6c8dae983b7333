/*
 * A coverage-refinement reply: for each section (by the synthetic id it was shown under) the
 * requirement ids to add to its covered points.
 */
package com.calvitra.proposaloutline.dto;

import java.util.List;

public record RefinementPatch(List<SectionUpdate> sectionUpdates) {

    /** Requirement ids a section also covers. */
    public record SectionUpdate(String sectionId, List<String> addCoveredPointIds) {
    }
}
