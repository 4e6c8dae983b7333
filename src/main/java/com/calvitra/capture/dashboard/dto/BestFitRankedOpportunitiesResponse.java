/*
 * Best-fit opportunities tracked in the reporting period, ranked by overall fit.
 */
package com.calvitra.capture.dashboard.dto;

import java.util.List;

public record BestFitRankedOpportunitiesResponse(List<BestFitRankedOpportunitiesResponse.RankedOpportunityDTO> opportunities) {

    public record RankedOpportunityDTO(int rank, Integer opportunityId, String title, String departmentAgency,
                                       String type, Integer overallFit, String businessAlignmentScore,
                                       Integer technicalAlignmentScore) {
    }
}
