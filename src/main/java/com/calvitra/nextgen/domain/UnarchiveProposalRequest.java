/*
 * Request body of the unarchive proposal: include opportunity.
 */
package com.calvitra.nextgen.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UnarchiveProposalRequest {
    private boolean includeOpportunity;
}
