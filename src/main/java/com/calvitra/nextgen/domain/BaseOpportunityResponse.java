/*
 * What the opportunity screens receive for one tracked opportunity: the opportunity's own fields
 * flattened together with those of its source details, the user who tracked it, its owners and,
 * for scored sources, whether a business profile exists. Subclasses add the source's fields.
 */
package com.calvitra.nextgen.domain;

import com.calvitra.currency.dto.MonetaryAmount;
import com.calvitra.nextgen.assignee.dto.AssigneeDTO;
import com.calvitra.user.dto.UserSummary;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.beans.BeanUtils;

@Data
@NoArgsConstructor
public abstract class BaseOpportunityResponse {
    private Integer id;
    private Integer workspaceId;
    private String title;
    private String description;
    private String opportunityType;
    private String opportunitySource;
    private String externalId;
    private Boolean tracked;
    private UserSummary trackedBy;
    private LocalDateTime trackedDate;
    private Boolean bestfit;
    private BigDecimal estimatedValue;
    private String estimatedValueCurrency;
    private MonetaryAmount estimatedValueConverted;
    private String externalLink;
    private OffsetDateTime archivedAt;
    private Integer archiveStatusId;
    private String archiveStatusName;
    private String archiveNote;
    private String stageName;
    private boolean profileDefined;
    private List<AssigneeDTO> assignees;

    /**
     * Copies the opportunity's fields and then its details' fields of the same name and type; the
     * tracking user becomes an unresolved summary.
     */
    protected void copyFrom(OpportunityFullDTO full) {
        OpportunityDTO opportunity = full.getOpportunityDTO();
        if (opportunity != null) {
            BeanUtils.copyProperties(opportunity, this, "trackedBy");
            setTrackedBy(UserSummary.of(opportunity.getTrackedBy()));
        }
        if (full.getOpportunityDetailsDTO() != null) {
            BeanUtils.copyProperties(full.getOpportunityDetailsDTO(), this, "id", "title", "description",
                    "estimatedValue", "estimatedValueCurrency", "externalLink", "tracked");
        }
    }
}
