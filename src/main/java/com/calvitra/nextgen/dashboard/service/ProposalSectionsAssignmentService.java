/*
 * Builds the sections assignment widget for the current workspace from the per-person counts.
 */
package com.calvitra.nextgen.dashboard.service;

import com.calvitra.capture.dashboard.dto.DashboardReportingPeriod;
import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.dashboard.dto.ProposalSectionsAssignmentResponse;
import com.calvitra.nextgen.dashboard.repository.ProposalSectionsAssignmentRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ProposalSectionsAssignmentService {

    private final ProposalSectionsAssignmentRepository repository;
    private final ContextManagerService contextManagerService;

    /**
     * Reads the workspace from the current context on every call rather than taking it as a
     * parameter.
     */
    public ProposalSectionsAssignmentResponse getSectionsAssignment(DashboardReportingPeriod period) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Mapping keeps the repository's row order; names are built by fullName, so both parts
        // missing yields an empty name, not null.
        List<ProposalSectionsAssignmentResponse.PersonDTO> people = repository.findPersonSectionCounts(workspaceId, period).stream()
                .map(row -> new ProposalSectionsAssignmentResponse.PersonDTO(
                        DashboardNames.fullName(row.firstName(), row.lastName()), row.sectionCount()))
                .toList();
        // The total is the sum of the per-person counts shown: 4, 3 and 1 give 8; with no people
        // it is 0.
        int total = people.stream().mapToInt(ProposalSectionsAssignmentResponse.PersonDTO::sectionCount).sum();
        return new ProposalSectionsAssignmentResponse(total, people);
    }
}
