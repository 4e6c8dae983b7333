/*
 * Builds the proposal assignment widget for the current workspace from the per-assignee counts.
 */
package com.calvitra.nextgen.dashboard.service;

import com.calvitra.capture.dashboard.dto.DashboardReportingPeriod;
import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.dashboard.dto.ProposalAssignmentResponse;
import com.calvitra.nextgen.dashboard.repository.ProposalAssignmentRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ProposalAssignmentService {

    private final ProposalAssignmentRepository repository;
    private final ContextManagerService contextManagerService;

    /**
     * The workspace always comes from the current request context, so a caller cannot ask for
     * another workspace's counts.
     */
    public ProposalAssignmentResponse getProposalAssignment(DashboardReportingPeriod period) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Rows keep the repository's order, since nothing is sorted here; a null first or last
        // name is skipped, so "Ada" with no last name gives "Ada".
        List<ProposalAssignmentResponse.AssigneeDTO> assignees = repository.findAssigneeCounts(workspaceId, period).stream()
                .map(row -> new ProposalAssignmentResponse.AssigneeDTO(
                        DashboardNames.fullName(row.firstName(), row.lastName()), row.proposalCount()))
                .toList();
        // The total is the sum of the listed counts: 3 and 2 give 5, and an empty list gives 0.
        int total = assignees.stream().mapToInt(ProposalAssignmentResponse.AssigneeDTO::proposalCount).sum();
        return new ProposalAssignmentResponse(total, assignees);
    }
}
