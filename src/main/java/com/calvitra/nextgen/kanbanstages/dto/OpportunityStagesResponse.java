/*
 * The stages of the opportunity board with the board's gate mode.
 */
package com.calvitra.nextgen.kanbanstages.dto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class OpportunityStagesResponse extends BaseStagesResponse {
    private List<OpportunityStage> opportunityStages;
}
