/*
 * How many tracked opportunities of the reporting period became proposals, with each
 * opportunity's artifacts (documents, shreds, research, compare documents, technical alignments).
 */
package com.calvitra.capture.dashboard.dto;

import java.math.BigDecimal;
import java.util.List;

public record OpportunityToProposalResponse(
        int totalOpportunities,
        int convertedCount,
        BigDecimal conversionRatePercent,
        List<OpportunityToProposalResponse.OpportunityDTO> opportunities) {

    public record OpportunityDTO(int opportunityId, String opportunityName, boolean converted,
                                 int documentCount, int shredCount, int researchDocCount,
                                 int compareDocCount, int technicalAlignmentCount) {
    }
}
