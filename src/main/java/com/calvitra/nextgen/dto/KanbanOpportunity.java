/*
 * One card of the opportunity board: the opportunity id and title, its buyer, business alignment
 * score, estimated value (converted to the workspace currency), due date, who tracked it and its
 * assignees.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.currency.dto.MonetaryAmount;
import com.calvitra.nextgen.assignee.dto.AssigneeDTO;
import com.calvitra.user.dto.UserSummary;

import java.time.LocalDateTime;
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
    private Integer id;
    private String title;
    private String opportunitySource;
    private String agency;
    private Integer businessAlignmentScore;
    private MonetaryAmount estimatedValue;
    private LocalDateTime dueDate;
    private UserSummary trackedBy;
    private List<AssigneeDTO> assignees;
}
