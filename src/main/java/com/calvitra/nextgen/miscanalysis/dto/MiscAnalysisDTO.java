/*
 * SKELETON
 */
package com.calvitra.nextgen.miscanalysis.dto;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import java.time.OffsetDateTime;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MiscAnalysisDTO {
    private Integer workspaceId;
    private Integer id;
    private String name;
    private String description;
    private String createdBy;
    private OffsetDateTime createdDate;
    private LocalDateTime updatedDate;
    private OffsetDateTime archivedAt;
    private String archivedBy;
    private Integer archiveStatusId;
    private String archiveStatusName;
    private String archiveNote;
    private String hasTechnicalAlignment;
    private String hasProposalOutline;
}
