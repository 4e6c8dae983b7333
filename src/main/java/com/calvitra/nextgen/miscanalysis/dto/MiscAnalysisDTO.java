/*
 * One misc analysis as read by id: ids, name and description, who created it and when, when it was
 * last updated, its archive state, and whether it has a completed technical alignment or proposal
 * outline.
 */
package com.calvitra.nextgen.miscanalysis.dto;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MiscAnalysisDTO {
    private Integer id;
    private Integer workspaceId;
    private String name;
    private String description;
    private String createdBy;
    private LocalDateTime createdDate;
    private LocalDateTime updatedDate;
    private LocalDateTime archivedAt;
    private String archivedBy;
    private Integer archiveStatusId;
    private String archiveStatusName;
    private String archiveNote;
    private Boolean hasTechnicalAlignment;
    private Boolean hasProposalOutline;
}
