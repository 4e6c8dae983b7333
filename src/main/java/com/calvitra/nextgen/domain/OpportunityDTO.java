/*
 * SKELETON
 */
package com.calvitra.nextgen.domain;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import java.math.BigDecimal;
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
    private String opportunityType;
    private String opportunitySource;
    private OffsetDateTime archivedAt;
    private Integer id;
    private String title;
    private String description;
    private Integer workspaceId;
    private Boolean tracked;
    private String trackedBy;
    private Boolean bestfit;
    private LocalDateTime trackedDate;
    private BigDecimal estimatedValue;
    private String estimatedValueCurrency;
    private OffsetDateTime dueDate;
    private String stageName;
    private Integer score;
    private String proposalStarted;
}
