/*
 * One proposal of the proposals list (live or archived): ids and title, who started it and when,
 * archive state, business alignment score, status and stage, the counts of its documents and
 * reports, outline and archived-opportunity flags, the estimate it resolves to (and its converted
 * amount), and the source-specific agency or customer, link, external id and due date.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.currency.dto.MonetaryAmount;
import com.calvitra.nextgen.assignee.dto.AssigneeDTO;
import com.calvitra.nextgen.domain.ResolvedEstimate;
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
public class ProposalListItem {
    private Integer id;
    private Integer opportunityId;
    private String title;
    private UserSummary startedBy;
    private LocalDateTime startedDate;
    private String archivedBy;
    private LocalDateTime archivedAt;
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
    private Boolean hasProposalOutline;
    private Boolean hasArchivedOpportunity;
    private ResolvedEstimate resolvedEstimate;
    private MonetaryAmount estimatedValueConverted;
    private String externalLink;
    private String departmentAgency;
    private String externalId;
    private String customer;
    private LocalDateTime dueDate;
    private List<AssigneeDTO> assignees;
}
