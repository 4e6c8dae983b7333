/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SamGovBusinessAlignmentScore {
    private Integer classificationScore;
    private Integer contractTypeScore;
    private Integer setAsideScore;
    private Integer naicsScore;
    private Integer departmentAgencyScore;
    private Integer subTierScore;
    private Integer officeScore;
    private Integer officeLocationScore;
    private Integer placeOfPerformanceScore;
}
