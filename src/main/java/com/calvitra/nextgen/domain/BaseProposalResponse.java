/*
 * A proposal as the proposal page shows it: the proposal's own fields, the details copied from its
 * source, the opportunity it answers (as that opportunity's response, with scores), its current
 * stage and colour, whether it has a completed outline, and its assignees.
 */
package com.calvitra.nextgen.domain;

import com.calvitra.nextgen.assignee.dto.AssigneeDTO;
import com.calvitra.nextgen.dto.ProposalDetailsDTO;
import com.calvitra.user.dto.UserSummary;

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
public class BaseProposalResponse {
    private Integer id;
    private Integer workspaceId;
    private Integer opportunityId;
    private String title;
    private String description;
    private String proposalType;
    private String status;
    private UserSummary startedBy;
    private OffsetDateTime startedDate;
    private OffsetDateTime archivedAt;
    private String archivedBy;
    private Integer archiveStatusId;
    private String archiveStatusName;
    private String archiveNote;
    private Integer styleGuideId;
    private ProposalDetailsDTO proposalDetails;
    private BaseOpportunityResponse opportunity;
    private String stageName;
    private String stageColor;
    private Boolean hasProposalOutline;
    private List<AssigneeDTO> assignees;
}
