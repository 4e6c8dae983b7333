/*
 * Request body of the edit contract archive reason: archive status id, archive note.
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
public class EditContractArchiveReasonRequest {
    private Integer archiveStatusId;
    private String archiveNote;
}
