/*
 * Source-specific details of an opportunity. Each source (SAM.gov, eBuy, OCDS, manual) extends
 * this with its own columns; the external id is the source's own identifier of the notice.
 */
package com.calvitra.nextgen.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class OpportunityDetailsDTO {
    private Integer opportunityId;
    private String externalId;
}
