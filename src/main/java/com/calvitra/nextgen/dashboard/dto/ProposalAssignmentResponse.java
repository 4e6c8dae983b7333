/*
 * Proposals started in the reporting period per assignee, largest count first.
 */
package com.calvitra.nextgen.dashboard.dto;

import java.util.List;

public record ProposalAssignmentResponse(int totalProposals, List<ProposalAssignmentResponse.AssigneeDTO> assignees) {

    public record AssigneeDTO(String name, int proposalCount) {
    }
}
