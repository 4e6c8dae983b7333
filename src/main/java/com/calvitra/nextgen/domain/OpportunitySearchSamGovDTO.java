/*
 * One SAM.gov notice as the search detail page shows it (its most recent version): ids, title,
 * buyer (agency, sub-tier, office), notice type, set-aside, NAICS and PSC codes, dates, whether it
 * is active, its links and description, place of performance and contacts, the workspace's business
 * alignment score, and whether the workspace tracks it and whether that opportunity is archived.
 */
package com.calvitra.nextgen.domain;

import com.calvitra.nextgen.dto.SamGovBusinessAlignmentScore;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpportunitySearchSamGovDTO {
    private String noticeId;
    private String solNumber;
    private String title;
    private String departmentAgency;
    private String subTier;
    private String office;
    private String type;
    private String baseType;
    private String setAside;
    private String setAsideCode;
    private String naicsCode;
    private String classificationCode;
    private LocalDateTime postedDate;
    private LocalDateTime responseDeadline;
    private LocalDateTime createdDate;
    private Boolean active;
    private String link;
    private String additionalInfoLink;
    private String description;
    private String popStreetAddress;
    private String popCity;
    private String popState;
    private String popZip;
    private String popCountry;
    private String awardNumber;
    private LocalDate awardDate;
    private BigDecimal awardAmount;
    private String awardee;
    private String primaryContactFullname;
    private String primaryContactEmail;
    private String primaryContactPhone;
    private String secondaryContactFullname;
    private String secondaryContactEmail;
    private String secondaryContactPhone;
    private String origin;
    private String pieeNoticeId;
    private SamGovBusinessAlignmentScore score;
    private Boolean tracked;
    private Boolean archived;
}
