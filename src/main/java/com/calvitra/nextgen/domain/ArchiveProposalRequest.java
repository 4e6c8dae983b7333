/*
 * Request body of the archive proposal: include opportunity, archive status id, opportunity
 * archive status id, archive note.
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
public class ArchiveProposalRequest {
    private boolean includeOpportunity;
    private Integer archiveStatusId;
    private Integer opportunityArchiveStatusId;
    private String archiveNote;
}
