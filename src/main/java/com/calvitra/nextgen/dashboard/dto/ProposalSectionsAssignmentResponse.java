/*
 * Proposal sections per assignee for proposals started in the reporting period, largest count
 * first.
 */
package com.calvitra.nextgen.dashboard.dto;

import java.util.List;

public record ProposalSectionsAssignmentResponse(int totalSections, List<ProposalSectionsAssignmentResponse.PersonDTO> people) {

    public record PersonDTO(String name, int sectionCount) {
    }
}
