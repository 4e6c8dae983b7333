/*
 * How long tracked opportunities have sat in their current stage: per stage the count and the
 * average days, with the opportunities of each stage.
 */
package com.calvitra.capture.dashboard.dto;

import java.util.List;

public record TimeInStageResponse(int totalOpportunities, List<TimeInStageResponse.StageDTO> stages) {

    public record StageDTO(int stageId, String stageName, String stageColor, int opportunityCount,
                           long averageDaysInStage, List<OpportunityAgeDTO> opportunities) {
    }

    public record OpportunityAgeDTO(int opportunityId, String opportunityName, String customerName,
                                    long daysInStage) {
    }
}
