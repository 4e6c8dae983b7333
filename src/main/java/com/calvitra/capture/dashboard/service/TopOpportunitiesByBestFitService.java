/*
 * Ranks the workspace's best-fit opportunities tracked in the reporting period by overall fit,
 * highest first; opportunities without a fit come last.
 */
package com.calvitra.capture.dashboard.service;

import com.calvitra.capture.dashboard.dto.BestFitRankedOpportunitiesResponse;
import com.calvitra.capture.dashboard.dto.DashboardReportingPeriod;
import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.domain.BestFitResponse;
import com.calvitra.nextgen.service.OpportunityService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Loads every best-fit row for the workspace from OpportunityService, keeps those tracked inside
 * the period, sorts them and numbers them from 1. Filtering and ordering happen here in memory,
 * not in a query.
 */
@Service
@RequiredArgsConstructor
public class TopOpportunitiesByBestFitService {

    private final OpportunityService opportunityService;
    private final ContextManagerService contextManagerService;

    public BestFitRankedOpportunitiesResponse getAllRankedOpportunities(DashboardReportingPeriod period) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Both period ends are inclusive: a tracked date equal to the start or the end is kept,
        // and a row with no tracked date is dropped.
        List<BestFitResponse> sorted = opportunityService.findEntitiesByBestFitForWorkspace(workspaceId).stream()
                .filter(row -> row.getTrackedDate() != null
                        && !row.getTrackedDate().isBefore(period.periodStart())
                        && !row.getTrackedDate().isAfter(period.periodEnd()))
                .sorted(Comparator.comparing(BestFitResponse::getOverallFit,
                                Comparator.nullsLast(Comparator.<Integer>reverseOrder()))
                        .thenComparing(BestFitResponse::getId, Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
        // Rows arrive sorted by overall fit descending with nulls last, and ties are broken by
        // ascending id with null ids last. For example, fits 90, null and 75 give rank 1 to 90, 2
        // to 75 and 3 to null. Equal fits still get consecutive ranks.
        List<BestFitRankedOpportunitiesResponse.RankedOpportunityDTO> ranked = new ArrayList<>();
        for (int i = 0; i < sorted.size(); i++) {
            BestFitResponse row = sorted.get(i);
            ranked.add(new BestFitRankedOpportunitiesResponse.RankedOpportunityDTO(i + 1, row.getId(), row.getTitle(),
                    row.getDepartmentAgency(), row.getType(), row.getOverallFit(), row.getBusinessAlignmentScore(),
                    row.getTechnicalAlignmentScore()));
        }
        return new BestFitRankedOpportunitiesResponse(ranked);
    }
}
