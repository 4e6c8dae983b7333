/*
 * An eBuy RFQ with the details kept when it is tracked as an opportunity (opportunity_details_ebuy)
 * and, for the search view, its business-alignment score and whether it is tracked, archived or has a proposal.
 */
package com.calvitra.ebuy.domain;

import com.calvitra.nextgen.domain.OpportunityDetailsDTO;
import com.calvitra.nextgen.dto.EbuyBusinessAlignmentScore;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class OpportunityDetailsEbuyDTO extends OpportunityDetailsDTO {

    private Integer id;
    private String requestId;
    private String requestTitle;
    private String vehicleName;
    private String contractVehicle;
    private String departmentAgency;
    private String subTier;
    private String status;
    private LocalDateTime createdDate;
    private LocalDateTime postedDate;
    private LocalDateTime dueDate;
    private LocalDateTime qaDeadline;
    private String uPiid;
    private String followOnRequirement;
    private String previousRfiInfo;
    private String contractType;
    private String delivery;
    private String awardMethod;
    private String category;
    private String contactName;
    private String contactEmail;
    private String contactPhone;
    private String competitionType;
    private String naicsCode;
    private String value;
    private boolean tracked;
    private boolean archived;
    private LocalDateTime archivedAt;
    private Integer proposalId;
    private boolean proposalStarted;
    private boolean hasArchivedProposal;
    /** The workspace's business-alignment score, null when it has none. */
    private EbuyBusinessAlignmentScore score;
}
