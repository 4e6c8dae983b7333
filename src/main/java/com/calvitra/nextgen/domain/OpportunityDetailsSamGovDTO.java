/*
 * Details of a SAM.gov opportunity (OPPORTUNITY_DETAILS_SAM_GOV), copied from the SAM.gov search
 * record when tracked; the external id is the notice id.
 */
package com.calvitra.nextgen.domain;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * As with the other detail classes, equals, hashCode and toString include opportunityId and
 * externalId from the parent, and the builder can set those parent fields together with these.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class OpportunityDetailsSamGovDTO extends OpportunityDetailsDTO {
    private String type;
    private String classificationCode;
    private String setAside;
    private String naicsCode;
    private String departmentAgency;
    private String subTier;
    private String office;
    private String popCity;
    private String popState;
    private String popCountry;
    private String popZip;
    private String popStreetAddress;
    /**
     * The date-time fields carry no zone or offset, so whoever writes and reads them must agree on
     * the zone. archiveDate and awardDate hold a whole day only.
     */
    private LocalDateTime responseDeadline;
    /**
     * This Boolean may be null, meaning the active flag is unknown rather than false.
     */
    private Boolean active;
    private String cgac;
    private String fpdsCode;
    private String aacCode;
    private String pieeNoticeId;
    private LocalDateTime postedDate;
    private LocalDateTime createdDate;
    private String baseType;
    private String archiveType;
    private LocalDate archiveDate;
    private String setAsideCode;
    private String awardNumber;
    private LocalDate awardDate;
    /**
     * The amount is kept as it was stored. SamGovOpportunityResponse reports award amounts as US
     * dollars.
     */
    private BigDecimal awardAmount;
    private String awardee;
    private String primaryContactTitle;
    private String primaryContactFullname;
    private String primaryContactEmail;
    private String primaryContactPhone;
    private String primaryContactFax;
    private String secondaryContactTitle;
    private String secondaryContactFullname;
    private String secondaryContactEmail;
    private String secondaryContactPhone;
    private String secondaryContactFax;
    private String organizationType;
    private String state;
    private String city;
    private String zipCode;
    private String countryCode;
    private String additionalInfoLink;
    private String link;
}
