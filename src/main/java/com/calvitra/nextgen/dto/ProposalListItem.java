/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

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
    private String startedBy;
    private String resolvedEstimate;
    private Integer id;
    private String externalLink;
    private String departmentAgency;
    private Integer externalId;
    private String customer;
    private String title;
    private OffsetDateTime dueDate;
    private OffsetDateTime startedDate;
    private String stageName;
    private Integer businessAlignmentScore;
    private Integer documentCount;
    private Integer shreddingReportCount;
    private List<String> assignees;
    private String status;
}
