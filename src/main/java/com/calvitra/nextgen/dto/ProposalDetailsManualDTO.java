/*
 * Proposal details copied from a manual opportunity (PROPOSAL_DETAILS_MANUAL): the customer and the due date.
 */
package com.calvitra.nextgen.dto;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
public class ProposalDetailsManualDTO extends ProposalDetailsDTO {
    private Integer customerId;
    private String customer;
    private LocalDateTime dueDate;
}
