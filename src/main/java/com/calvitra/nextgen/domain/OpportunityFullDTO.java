/*
 * An opportunity together with the details of its source.
 */
package com.calvitra.nextgen.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class OpportunityFullDTO {
    private OpportunityDTO opportunityDTO;
    private OpportunityDetailsDTO opportunityDetailsDTO;
}
