/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

import java.time.OffsetDateTime;
import java.util.List;

import java.time.OffsetDateTime;

import java.time.OffsetDateTime;
import java.util.List;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProposalListItem {
    private Integer opportunityId;
    private Integer id;
    private String title;
    private String startedBy;
    private OffsetDateTime startedDate;
    private String archivedBy;
    private OffsetDateTime archivedAt;
    private Integer archiveStatusId;
    private String archiveStatusName;
    private String archiveNote;
    private Integer businessAlignmentScore;
    private String status;
    private String stageName;
    private String stageColor;
    private Integer documentCount;
    private Integer researchDocCount;
    private Integer proposalWritingCount;
    private Integer shreddingReportCount;
    private Integer matrixShredCount;
    private Integer amendmentReportCount;
    private Integer acronymCount;
    private String hasProposalOutline;
    private String hasArchivedOpportunity;
    private String resolvedEstimate;
    private String externalLink;
    private String departmentAgency;
    private Integer externalId;
    private String customer;
    private OffsetDateTime dueDate;
    private List<String> assignees;
}
