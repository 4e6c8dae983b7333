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
public class UkTenderBusinessAlignmentScore {
    private Integer contractingAuthorityScore;
    private Integer cpvCodeScore;
    private Integer noticeTypeScore;
    private Integer suitabilityScore;
    private Integer estimatedValueScore;
    private Integer deliveryRegionScore;
    private Integer localityScore;
    private Integer countryScore;
    private Integer buyerTypeScore;
    private Integer procedureTypeScore;
}
