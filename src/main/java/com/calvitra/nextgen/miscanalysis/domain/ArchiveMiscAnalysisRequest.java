/*
 * Request body of the archive misc analysis: archive status id, archive note.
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
public class ArchiveMiscAnalysisRequest {
    private Integer archiveStatusId;
    private String archiveNote;
}
