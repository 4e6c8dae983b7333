/*
 * One misc analysis of the list: its own fields and archive state, the counts of its documents and
 * reports by kind, its completed technical alignment / outline flags and its last activity date.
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
public class MiscAnalysisListDTO {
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
    private Integer documentCount;
    private Integer shreddingReportCount;
    private Integer matrixShredCount;
    private Integer amendmentReportCount;
    private Integer writingAndEditingCount;
    private Integer proposalWritingCount;
    private Integer acronymReportCount;
    private LocalDateTime lastActivityDate;
}
