/*
 * SKELETON
 */
package com.calvitra.nextgen.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BestFitResponse {
    private String overallFit;
    private String title;
    private String departmentAgency;
    private String type;
    private Integer id;
    private Integer businessAlignmentScore;
    private Integer technicalAlignmentScore;
}
