/*
 * Request body of the edit proposal archive reason: archive status id, archive note.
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
public class EditProposalArchiveReasonRequest {
    private Integer archiveStatusId;
    private String archiveNote;
}
