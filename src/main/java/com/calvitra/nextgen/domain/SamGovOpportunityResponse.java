/*
 * SKELETON
 */
package com.calvitra.nextgen.domain;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SamGovOpportunityResponse {
    private String awardAmount;
    private String awardAmountCurrency;
}
