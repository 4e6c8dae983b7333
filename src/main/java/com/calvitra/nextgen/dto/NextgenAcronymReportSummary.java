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
public class NextgenAcronymReportSummary {
    private Boolean isLockedByAnotherUser;
    private Boolean locked;
    private String updatedBy;
    private String inconsistentStatusSummary;
    private String inconsistentCriticalitySummary;
    private String statusSummary;
    private String criticalitySummary;
}
