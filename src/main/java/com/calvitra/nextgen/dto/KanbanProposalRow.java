/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

import java.math.BigDecimal;

import java.math.BigDecimal;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KanbanProposalRow {
    private Integer proposal_id;
    private Integer opportunityId;
    private String title;
    private String startedBy;
    private Integer position;
    private Integer column_id;
    private BigDecimal estimatedValue;
    private String estimatedValueCurrency;
    private BigDecimal sourceEstimatedValue;
    private String sourceEstimatedValueCurrency;
    private ProposalDetailsDTO proposalDetailsDTO;
}
