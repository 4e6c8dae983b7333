/*
 * SKELETON
 */
package com.calvitra.nextgen.miscanalysis.dto;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MiscAnalysisListDTO {
    private Integer id;
    private Integer workspaceId;
    private String name;
    private String description;
    private String createdBy;
    private OffsetDateTime createdDate;
    private LocalDateTime updatedDate;
    private Integer documentCount;
    private Integer shreddingReportCount;
    private Integer matrixShredCount;
    private Integer amendmentReportCount;
    private Integer writingAndEditingCount;
    private Integer proposalWritingCount;
    private Integer acronymReportCount;
    private String hasTechnicalAlignment;
    private String hasProposalOutline;
    private LocalDateTime lastActivityDate;
    private OffsetDateTime archivedAt;
    private String archivedBy;
    private Integer archiveStatusId;
    private String archiveStatusName;
    private String archiveNote;
}
