/*
 * A UK tender with its OCDS fields and business alignment scores.
 */
package com.calvitra.nextgen.domain;

import com.calvitra.documentstore.db.tables.records.OpportunityBusinessAlignmentUkTenderRecord;
import com.calvitra.nextgen.dto.UkTenderBusinessAlignmentScore;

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
public class UkTenderOpportunityResponse extends BaseOpportunityResponse {
    private String ocid;
    private String sourceCode;
    private String status;
    private String noticeType;
    private String noticeTypeDescription;
    private String buyerName;
    private LocalDateTime publishedDate;
    private LocalDateTime submissionDeadline;
    private String cpvCode;
    private String cpvDescription;
    /**
     * Unlike the fixed US dollars of SamGovOpportunityResponse, each tender carries its own
     * currency here.
     */
    private String currency;
    private String link;
    private UkTenderBusinessAlignmentScore score;

    /**
     * This delegates to the inherited copyFrom and returns this, so constructing and filling can
     * be chained, for example new UkTenderOpportunityResponse().buildResponse(full).
     */
    public UkTenderOpportunityResponse buildResponse(OpportunityFullDTO full) {
        copyFrom(full);
        return this;
    }

    /** Attaches the stored business alignment scores of the opportunity. */
    public void buildScores(OpportunityBusinessAlignmentUkTenderRecord alignment) {
        // Each of the eleven stored columns is copied to the score field of the same name, except
        // getScore, which becomes totalScore. Any earlier score is replaced. A null record fails
        // with a NullPointerException at the first getter call.
        score = UkTenderBusinessAlignmentScore.builder()
                .totalScore(alignment.getScore())
                .contractingAuthorityScore(alignment.getContractingAuthorityScore())
                .cpvCodeScore(alignment.getCpvCodeScore())
                .noticeTypeScore(alignment.getNoticeTypeScore())
                .suitabilityScore(alignment.getSuitabilityScore())
                .estimatedValueScore(alignment.getEstimatedValueScore())
                .deliveryRegionScore(alignment.getDeliveryRegionScore())
                .localityScore(alignment.getLocalityScore())
                .countryScore(alignment.getCountryScore())
                .buyerTypeScore(alignment.getBuyerTypeScore())
                .procedureTypeScore(alignment.getProcedureTypeScore())
                .build();
    }
}
