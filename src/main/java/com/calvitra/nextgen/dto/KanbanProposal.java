/*
 * One card of the proposal board: the proposal id and title, the opportunity it answers, its buyer,
 * estimated value (converted to the workspace currency), due date, who started it and its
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
public class KanbanProposal {
    private Integer id;
    private Integer opportunityId;
    private String title;
    private String departmentAgency;
    private MonetaryAmount estimatedValue;
    private LocalDateTime dueDate;
    private UserSummary startedBy;
    private List<AssigneeDTO> assignees;
}
