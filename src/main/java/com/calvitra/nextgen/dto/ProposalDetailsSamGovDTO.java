/*
 * Proposal details copied from SAM.gov (PROPOSAL_DETAILS_SAM_GOV): the department or agency and the response deadline.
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
public class ProposalDetailsSamGovDTO extends ProposalDetailsDTO {
    private String departmentAgency;
    private LocalDateTime responseDeadline;
}
