/*
 * Per-field business alignment scores of one eBuy opportunity against the workspace profile.
 * toScoreMap keys each score by the profile column it came from, which is how the enabled fields
 * of the profile name them.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.domain.enums.EbuyOrganisationProperty;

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
public class EbuyBusinessAlignmentScore extends BaseBusinessAlignmentScore {
    private Integer agencyScore;
    private Integer contractVehicleScore;
    private Integer contractTypeScore;
    private Integer naicsCodeScore;
    private Integer categoryScore;
    private Integer subAgencyScore;
    private Integer deliveryScore;

    /** Missing scores count as 0. */
    public Map<String, Integer> toScoreMap() {
        Map<String, Integer> scores = new LinkedHashMap<>();
        scores.put(EbuyOrganisationProperty.AGENCIES.getDbColumnName(), valueOf(agencyScore));
        scores.put(EbuyOrganisationProperty.CONTRACT_VEHICLES.getDbColumnName(), valueOf(contractVehicleScore));
        scores.put(EbuyOrganisationProperty.CONTRACT_TYPES.getDbColumnName(), valueOf(contractTypeScore));
        scores.put(EbuyOrganisationProperty.NAICS_CODES.getDbColumnName(), valueOf(naicsCodeScore));
        scores.put(EbuyOrganisationProperty.CATEGORIES.getDbColumnName(), valueOf(categoryScore));
        scores.put(EbuyOrganisationProperty.SUB_AGENCIES.getDbColumnName(), valueOf(subAgencyScore));
        scores.put(EbuyOrganisationProperty.DELIVERIES.getDbColumnName(), valueOf(deliveryScore));
        return scores;
    }

    private static int valueOf(Integer score) {
        return score == null ? 0 : score;
    }
}
