/*
 * A proposal together with its details and the opportunity it was started from.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.domain.OpportunityDTO;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProposalFullDTO {
    private ProposalDTO proposalDTO;
    private ProposalDetailsDTO proposalDetailsDTO;
    private OpportunityDTO opportunityDTO;
}
