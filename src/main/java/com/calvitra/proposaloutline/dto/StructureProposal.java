/*
 * A proposed (or user-edited) top-level structure for an outline: the tier label naming what the
 * top-level groups are (volumes, criteria, lots...), the groups in order, the plan's status
 * (PROPOSED, USER_EDITED or FLAT_FALLBACK) and the model's rationale. Stored as the outline's
 * structure plan JSON.
 */
package com.calvitra.proposaloutline.dto;

import java.util.List;

public record StructureProposal(String tierLabel, List<StructureGroup> groups, String status, String rationale) {

    /** The plan used when no structure could be proposed: no tier and no groups, a flat outline. */
    public static StructureProposal flatFallback() {
        return new StructureProposal("", List.of(), "FLAT_FALLBACK", null);
    }

    /** One top-level group, by title. */
    public record StructureGroup(String title) {
    }
}
