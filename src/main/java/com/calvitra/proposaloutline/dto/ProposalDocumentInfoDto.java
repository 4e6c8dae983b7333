/*
 * A document an outline owner has (the documents an outline can be generated from): id, name, type, size and dates.
 */
package com.calvitra.proposaloutline.dto;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProposalDocumentInfoDto {
    private Integer id;
    private String name;
    private String fileType;
    private Long size;
    private OffsetDateTime uploadedDate;
    private String uploadedBy;
    /** Whether the document is one of the outline's source documents. */
    private boolean usedInOutline;
}
