/*
 * One proposal row (PROPOSAL) with the name of its archive status joined in. The type holds the
 * name of an EntityTypes constant.
 */
package com.calvitra.nextgen.dto;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProposalDTO {
    private Integer id;
    private Integer workspaceId;
    private Integer opportunityId;
    private String startedBy;
    private OffsetDateTime startedDate;
    private String status;
    private String proposalType;
    private String title;
    private String description;
    private OffsetDateTime archivedAt;
    private String archivedBy;
    private Integer archiveStatusId;
    private String archiveStatusName;
    private String archiveNote;
    private Integer styleGuideId;
}
