/*
 * Per-field business alignment scores of one UK tender opportunity against the workspace profile.
 * toScoreMap keys each score by the profile column it came from, which is how the enabled fields
 * of the profile name them.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.domain.enums.UkTenderOrganisationProperty;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class UkTenderBusinessAlignmentScore extends BaseBusinessAlignmentScore {
    /**
     * The scores are boxed, so an unset score is null, and it is told apart from a real 0 until
     * toScoreMap replaces it.
     */
    private Integer contractingAuthorityScore;
    private Integer cpvCodeScore;
    private Integer noticeTypeScore;
    private Integer suitabilityScore;
    private Integer deliveryRegionScore;
    private Integer localityScore;
    private Integer countryScore;
    private Integer buyerTypeScore;
    private Integer procedureTypeScore;
    private Integer estimatedValueScore;

    /** Missing scores count as 0. */
    public Map<String, Integer> toScoreMap() {
        // Insertion order is kept, so iterating yields the ten entries from the contracting
        // authority score to the estimated value score, in the order of the puts below.
        Map<String, Integer> scores = new LinkedHashMap<>();
        scores.put(UkTenderOrganisationProperty.CONTRACTING_AUTHORITIES.getDbColumnName(), valueOf(contractingAuthorityScore));
        scores.put(UkTenderOrganisationProperty.CPV_CODES.getDbColumnName(), valueOf(cpvCodeScore));
        scores.put(UkTenderOrganisationProperty.NOTICE_TYPES.getDbColumnName(), valueOf(noticeTypeScore));
        scores.put(UkTenderOrganisationProperty.SUITABILITIES.getDbColumnName(), valueOf(suitabilityScore));
        scores.put(UkTenderOrganisationProperty.DELIVERY_REGIONS.getDbColumnName(), valueOf(deliveryRegionScore));
        scores.put(UkTenderOrganisationProperty.LOCALITIES.getDbColumnName(), valueOf(localityScore));
        scores.put(UkTenderOrganisationProperty.COUNTRIES.getDbColumnName(), valueOf(countryScore));
        scores.put(UkTenderOrganisationProperty.BUYER_TYPES.getDbColumnName(), valueOf(buyerTypeScore));
        scores.put(UkTenderOrganisationProperty.PROCEDURE_TYPES.getDbColumnName(), valueOf(procedureTypeScore));
        // The single estimated value score is keyed under the column of ESTIMATED_VALUE_MIN, and
        // the map has no separate entry for the maximum of the value range.
        scores.put(UkTenderOrganisationProperty.ESTIMATED_VALUE_MIN.getDbColumnName(), valueOf(estimatedValueScore));
        return scores;
    }

    /**
     * Turns a null score into 0 and passes any other through: a cpvCodeScore of null gives 0, and
     * a cpvCodeScore of 25 gives 25.
     */
    private static int valueOf(Integer score) {
        return score == null ? 0 : score;
    }
}
