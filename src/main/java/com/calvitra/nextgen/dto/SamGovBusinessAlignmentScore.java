/*
 * Per-field business alignment scores of one SAM.gov opportunity against the workspace profile.
 * toScoreMap keys each score by the profile column it came from, which is how the enabled fields
 * of the profile name them.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.domain.enums.SamGovOrganisationProperty;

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
public class SamGovBusinessAlignmentScore extends BaseBusinessAlignmentScore {
    /**
     * Each score is a boxed Integer, so a score that was never set stays null rather than 0 until
     * toScoreMap flattens it.
     */
    private Integer classificationScore;
    private Integer contractTypeScore;
    private Integer setAsideScore;
    private Integer naicsScore;
    private Integer departmentAgencyScore;
    private Integer subTierScore;
    private Integer officeScore;
    private Integer officeLocationScore;
    private Integer placeOfPerformanceScore;

    /** Missing scores count as 0. */
    public Map<String, Integer> toScoreMap() {
        // A LinkedHashMap keeps the nine entries in the order they are put, so a caller iterating
        // the map sees the classification score first and the place of performance score last.
        Map<String, Integer> scores = new LinkedHashMap<>();
        scores.put(SamGovOrganisationProperty.CLASSIFICATION_CODES.getDbColumnName(), valueOf(classificationScore));
        scores.put(SamGovOrganisationProperty.CONTRACT_TYPES.getDbColumnName(), valueOf(contractTypeScore));
        scores.put(SamGovOrganisationProperty.SET_ASIDES.getDbColumnName(), valueOf(setAsideScore));
        scores.put(SamGovOrganisationProperty.NAICS_CODES.getDbColumnName(), valueOf(naicsScore));
        scores.put(SamGovOrganisationProperty.DEPARTMENT_AGENCIES.getDbColumnName(), valueOf(departmentAgencyScore));
        scores.put(SamGovOrganisationProperty.SUB_TIERS.getDbColumnName(), valueOf(subTierScore));
        scores.put(SamGovOrganisationProperty.OFFICES.getDbColumnName(), valueOf(officeScore));
        scores.put(SamGovOrganisationProperty.OFFICE_LOCATION.getDbColumnName(), valueOf(officeLocationScore));
        scores.put(SamGovOrganisationProperty.PLACE_OF_PERFORMANCE.getDbColumnName(), valueOf(placeOfPerformanceScore));
        return scores;
    }

    /**
     * Unboxes a score or gives 0 for null: an officeScore of null puts 0 in the map, and an
     * officeScore of 40 puts 40.
     */
    private static int valueOf(Integer score) {
        return score == null ? 0 : score;
    }
}
