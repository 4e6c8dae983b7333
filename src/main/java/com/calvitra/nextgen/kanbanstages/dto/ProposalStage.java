/*
 * A stage of the proposal board.
 */
package com.calvitra.nextgen.kanbanstages.dto;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
public class ProposalStage extends StageDTO {
}
