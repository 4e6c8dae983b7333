/*
 * Tracked opportunities of the reporting period per owner, ranked by pipeline value.
 */
package com.calvitra.capture.dashboard.dto;

import java.math.BigDecimal;
import java.util.List;

public record PipelineByOwnerRankedResponse(String currency, List<PipelineByOwnerRankedResponse.OwnerDTO> owners) {

    public record OwnerDTO(int rank, String ownerName, int opportunityCount, BigDecimal value) {
    }
}
