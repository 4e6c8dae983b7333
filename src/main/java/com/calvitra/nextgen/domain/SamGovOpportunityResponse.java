/*
 * A SAM.gov opportunity with its notice fields, award amount (in US dollars) and business
 * alignment scores.
 */
package com.calvitra.nextgen.domain;

import com.calvitra.currency.dto.MonetaryAmount;
import com.calvitra.documentstore.db.tables.records.OpportunityBusinessAlignmentSamGovRecord;
import com.calvitra.nextgen.dto.SamGovBusinessAlignmentScore;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Equality and toString include the fields of BaseOpportunityResponse as well as these.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
public class SamGovOpportunityResponse extends BaseOpportunityResponse {

    /**
     * Because this constant is static, Lombok gives it no getter or setter and leaves it out of
     * equals and toString. It is exposed only through getAwardAmountCurrency.
     */
    private static final String AWARD_CURRENCY = "USD";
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
    private LocalDateTime createdDate;
    private LocalDateTime responseDeadline;
    private Boolean active;
    private String awardNumber;
    private LocalDate awardDate;
    private BigDecimal awardAmount;
    /**
     * This field is separate from awardAmount, and nothing in this class fills it.
     */
    private MonetaryAmount awardAmountConverted;
    private String awardee;
    private String popCity;
    private String popState;
    private String popCountry;
    private String link;
    private SamGovBusinessAlignmentScore score;

    /**
     * The work is done by the inherited copyFrom. Returning this lets a new instance be built and
     * filled in one expression, for example new SamGovOpportunityResponse().buildResponse(full).
     */
    public SamGovOpportunityResponse buildResponse(OpportunityFullDTO full) {
        copyFrom(full);
        return this;
    }

    /** Attaches the stored business alignment scores of the opportunity. */
    public void buildScores(OpportunityBusinessAlignmentSamGovRecord alignment) {
        // Each stored column is copied to one score field. Some names change on the way: typeScore
        // becomes contractTypeScore, popScore becomes placeOfPerformanceScore and
        // classificationCodeScore becomes classificationScore. Any earlier score is replaced. A
        // null record fails with a NullPointerException at the first getter call.
        score = SamGovBusinessAlignmentScore.builder()
                .totalScore(alignment.getScore())
                .classificationScore(alignment.getClassificationCodeScore())
                .contractTypeScore(alignment.getTypeScore())
                .setAsideScore(alignment.getSetAsideScore())
                .naicsScore(alignment.getNaicsCodeScore())
                .departmentAgencyScore(alignment.getDepartmentAgencyScore())
                .subTierScore(alignment.getSubTierScore())
                .officeScore(alignment.getOfficeScore())
                .officeLocationScore(alignment.getOfficeLocationScore())
                .placeOfPerformanceScore(alignment.getPopScore())
                .build();
    }

    /** Award amounts on SAM.gov are in US dollars. */
    public String getAwardAmountCurrency() {
        // The same value is returned even when awardAmount is null.
        return AWARD_CURRENCY;
    }
}
