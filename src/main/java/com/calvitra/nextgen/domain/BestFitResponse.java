/*
 * One opportunity of the Best Fit tab: id, title, buyer, notice type, the date it was tracked and
 * its three scores out of 100 (overall fit, business alignment as text - a number, N/A or absent -
 * and technical alignment).
 */
package com.calvitra.nextgen.domain;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BestFitResponse {
    private Integer id;
    private String title;
    private String departmentAgency;
    private String type;
    private OffsetDateTime trackedDate;
    private Integer overallFit;
    private String businessAlignmentScore;
    private Integer technicalAlignmentScore;
}
