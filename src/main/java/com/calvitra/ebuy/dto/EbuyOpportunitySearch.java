/*
 * One eBuy RFQ in search results: the RFQ, its status in the workspace, its business-alignment
 * score, and whether it is tracked or archived there.
 */
package com.calvitra.ebuy.dto;

import com.calvitra.nextgen.dto.EbuyBusinessAlignmentScore;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EbuyOpportunitySearch {

    private String requestId;
    private String requestTitle;
    private String vehicleName;
    private String contractVehicle;
    private String contactName;
    private String departmentAgency;
    private String subTier;
    private String status;
    private LocalDateTime postedDate;
    private LocalDateTime dueDate;
    private LocalDateTime lastUpdated;
    private EbuyBusinessAlignmentScore score;
    private boolean profileDefined;
    private boolean tracked;
    private boolean archived;
}
