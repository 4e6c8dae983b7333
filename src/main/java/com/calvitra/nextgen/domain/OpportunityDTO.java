/*
 * One opportunity row (OPPORTUNITY) as used across the pipeline, plus values joined in for lists
 * and boards: the stage, the business alignment score, the due date of its details and whether a
 * proposal has been started from it. Type and source hold the names of EntityTypes and
 * EntitySource constants.
 */
package com.calvitra.nextgen.domain;

import com.calvitra.nextgen.dto.BaseBusinessAlignmentScore;

import java.math.BigDecimal;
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
public class OpportunityDTO {
    private Integer id;
    private Integer workspaceId;
    private String title;
    private String description;
    private String opportunityType;
    private String opportunitySource;
    private Boolean tracked;
    private String trackedBy;
    private LocalDateTime trackedDate;
    private Boolean bestfit;
    private BigDecimal estimatedValue;
    private String estimatedValueCurrency;
    private String externalLink;
    private Integer styleGuideId;
    private OffsetDateTime archivedAt;
    private String archivedBy;
    private Integer archiveStatusId;
    private String archiveStatusName;
    private String archiveNote;
    private LocalDateTime dueDate;
    private String stageName;
    private BaseBusinessAlignmentScore score;
    private Boolean proposalStarted;
}
