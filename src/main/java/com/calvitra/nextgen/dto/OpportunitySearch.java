/*
 * One SAM.gov search hit as the search grid shows it: the solicitation number (external id),
 * title, buyer, NAICS and PSC codes, set-aside, notice type, dates as stored text, whether the
 * notice is active, the workspace's business alignment score for it (and whether the workspace has
 * a profile), whether the workspace tracks it and whether that opportunity is archived, and the
 * columns a keyword search matched.
 */
package com.calvitra.nextgen.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpportunitySearch {
    private String externalId;
    private String noticeId;
    private String title;
    private String departmentAgency;
    private String subTier;
    private String office;
    private String naics;
    private String classificationCode;
    private String setAside;
    private String noticeType;
    private String createdDate;
    private String postedDate;
    private String responseDeadline;
    private boolean active;
    private SamGovBusinessAlignmentScore score;
    private boolean profileDefined;
    private boolean tracked;
    private boolean archived;
    private Integer opportunityId;
    private String origin;
    private List<String> matchedColumns;
}
