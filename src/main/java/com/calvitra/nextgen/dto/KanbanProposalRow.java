/*
 * One proposal card of the proposal board as read from the database: the proposal and opportunity
 * ids, title and starter, its place on the board (column and position), the opportunity's own and
 * the source's estimated value with currencies, and the proposal details of its source.
 */
package com.calvitra.nextgen.dto;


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
