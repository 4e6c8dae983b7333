/*
 * Proposal details copied from eBuy (PROPOSAL_DETAILS_EBUY): the department or agency and the due date.
 */
package com.calvitra.nextgen.dto;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
public class ProposalDetailsEbuyDTO extends ProposalDetailsDTO {
    private String departmentAgency;
    private OffsetDateTime dueDate;
}
