/*
 * The stages of the proposal board with the board's gate mode.
 */
package com.calvitra.nextgen.kanbanstages.dto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class ProposalStagesResponse extends BaseStagesResponse {
    private List<ProposalStage> proposalStages;
}
