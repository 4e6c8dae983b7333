/*
 * Builds the opportunity-to-proposal widget: how many of the tracked opportunities of the period
 * have an open proposal, the conversion rate, and each opportunity's artifacts.
 */
package com.calvitra.capture.dashboard.service;

import com.calvitra.capture.dashboard.dto.DashboardReportingPeriod;
import com.calvitra.capture.dashboard.dto.OpportunityToProposalResponse;
import com.calvitra.capture.dashboard.repository.OpportunityToProposalRepository;
import com.calvitra.common.ContextManagerService;

import java.math.BigDecimal;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Reads the workspace from the request context and maps each repository row to an opportunity
 * entry. An entry's converted flag is true exactly when its row has a proposal id. The service
 * then counts those flags and derives the rate with PipelineValueByCustomerService.share.
 */
@Service
@RequiredArgsConstructor
public class OpportunityToProposalService {

    private final OpportunityToProposalRepository repository;
    private final ContextManagerService contextManagerService;

    public OpportunityToProposalResponse getOpportunityToProposal(DashboardReportingPeriod period) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Each row becomes one entry, so the total counts rows as the repository returns them.
        List<OpportunityToProposalResponse.OpportunityDTO> opportunities =
                repository.findOpportunityArtifacts(workspaceId, period).stream()
                        .map(row -> new OpportunityToProposalResponse.OpportunityDTO(row.opportunityId(),
                                row.opportunityName(), row.proposalId() != null, row.documentCount(),
                                row.shredCount(), row.researchDocCount(), row.compareDocCount(),
                                row.technicalAlignmentCount()))
                        .toList();
        // The rate is a percentage with one decimal, rounded half up: 3 converted of 8 gives 37.5,
        // and 1 of 3 gives 33.3. With no opportunities the total is zero, and share returns zero
        // instead of dividing.
        int converted = (int) opportunities.stream().filter(OpportunityToProposalResponse.OpportunityDTO::converted).count();
        return new OpportunityToProposalResponse(opportunities.size(), converted,
                PipelineValueByCustomerService.share(BigDecimal.valueOf(converted), BigDecimal.valueOf(opportunities.size())),
                opportunities);
    }
}
