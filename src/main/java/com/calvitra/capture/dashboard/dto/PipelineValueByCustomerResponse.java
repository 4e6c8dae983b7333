/*
 * Pipeline value per customer for the reporting period: the total, the workspace currency symbol
 * and one entry per customer with its share of the total.
 */
package com.calvitra.capture.dashboard.dto;

import java.math.BigDecimal;
import java.util.List;

public record PipelineValueByCustomerResponse(
        BigDecimal totalValue,
        String currency,
        List<PipelineValueByCustomerResponse.CustomerValueDTO> customers) {

    public record CustomerValueDTO(String customerName, int opportunityCount, BigDecimal value,
                                   BigDecimal sharePercent) {
    }
}
