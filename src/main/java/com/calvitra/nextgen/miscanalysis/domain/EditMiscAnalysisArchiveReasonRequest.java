/*
 * Request body of the edit misc analysis archive reason: archive status id, archive note.
 */
package com.calvitra.nextgen.miscanalysis.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EditMiscAnalysisArchiveReasonRequest {
    private Integer archiveStatusId;
    private String archiveNote;
}
