/*
 * SKELETON
 */
package com.calvitra.nextgen.domain;

import java.math.BigDecimal;
import java.util.List;

import java.math.BigDecimal;
import java.util.List;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BaseOpportunityResponse {
    private String trackedBy;
    private BigDecimal estimatedValue;
    private String estimatedValueCurrency;
    private List<String> assignees;
}
