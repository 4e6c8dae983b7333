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
public class AmendmentReportCriticalitySummary {
    private String high;
    private String medium;
    private String low;
    private String ignore;
    private String unmarked;
}
