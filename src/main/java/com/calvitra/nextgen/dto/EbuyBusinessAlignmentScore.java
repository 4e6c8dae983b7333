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
public class EbuyBusinessAlignmentScore {
    private Integer agencyScore;
    private Integer contractVehicleScore;
    private Integer contractTypeScore;
    private Integer naicsCodeScore;
    private Integer categoryScore;
    private Integer subAgencyScore;
    private Integer deliveryScore;
}
