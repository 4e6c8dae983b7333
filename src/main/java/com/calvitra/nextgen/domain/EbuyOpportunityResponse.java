/*
 * An eBuy RFQ with its request fields and business alignment scores.
 */
package com.calvitra.nextgen.domain;

import com.calvitra.documentstore.db.tables.records.OpportunityBusinessAlignmentEbuyRecord;
import com.calvitra.nextgen.dto.EbuyBusinessAlignmentScore;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
public class EbuyOpportunityResponse extends BaseOpportunityResponse {
    private String departmentAgency;
    private String requestId;
    private LocalDateTime dueDate;
    private String contractVehicle;
    private String contractType;
    private String category;
    private String naicsCode;
    private String delivery;
    private LocalDateTime qaDeadline;
    private String uPiid;
    private String followOnRequirement;
    private String previousRfiInfo;
    private String awardMethod;
    private String contactName;
    private String contactEmail;
    private String contactPhone;
    private String competitionType;
    private EbuyBusinessAlignmentScore score;

    /**
     * Fills the inherited fields from the opportunity and then copies, by matching name and type,
     * any property of the details object onto this instance, so eBuy fields such as dueDate or
     * requestId are filled when the details carry them; it returns this so the call can be
     * chained.
     */
    public EbuyOpportunityResponse buildResponse(OpportunityFullDTO full) {
        copyFrom(full);
        return this;
    }

    /** Attaches the stored business alignment scores of the opportunity. */
    public void buildScores(OpportunityBusinessAlignmentEbuyRecord alignment) {
        // Replaces any earlier score with a new one built from the stored record, copying each
        // part score as it is and taking the total from the record's score column; a null record
        // throws a NullPointerException.
        score = EbuyBusinessAlignmentScore.builder()
                .totalScore(alignment.getScore())
                .agencyScore(alignment.getAgencyScore())
                .contractVehicleScore(alignment.getContractVehicleScore())
                .contractTypeScore(alignment.getContractTypeScore())
                .naicsCodeScore(alignment.getNaicsCodeScore())
                .categoryScore(alignment.getCategoryScore())
                .subAgencyScore(alignment.getSubAgencyScore())
                .deliveryScore(alignment.getDeliveryScore())
                .build();
    }
}
