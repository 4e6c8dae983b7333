/*
 * Source-specific details of a proposal, copied from its opportunity's details. Each detail type
 * extends this with its own columns.
 */
package com.calvitra.nextgen.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProposalDetailsDTO {
    private Integer proposalId;
}
