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
public class KanbanProposal {
    private String title;
    private String departmentAgency;
    private OffsetDateTime dueDate;
    private String startedBy;
    private List<String> assignees;
    private BigDecimal estimatedValue;
}
