/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.List;

import java.math.BigDecimal;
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
public class KanbanOpportunity {
    private String title;
    private String agency;
    private Integer businessAlignmentScore;
    private BigDecimal estimatedValue;
    private OffsetDateTime dueDate;
    private String trackedBy;
    private List<String> assignees;
}
