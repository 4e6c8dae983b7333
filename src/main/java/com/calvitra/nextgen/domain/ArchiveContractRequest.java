/*
 * Request body of the archive contract: archive status id, archive note.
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
public class ArchiveContractRequest {
    private Integer archiveStatusId;
    private String archiveNote;
}
