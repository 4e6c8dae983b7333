/*
 * One acronym report in a report list: id and name, who created it and when, status, the document
 * it was run on, the ignore-list hash it used, lock state and last update, and the status and
 * criticality counts (also for the inconsistent-forms view) read from its stored results.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.domain.AcronymReportCriticalitySummary;
import com.calvitra.nextgen.domain.AcronymReportStatusSummary;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NextgenAcronymReportSummary {
    private Integer id;
    private String name;
    private LocalDateTime createdDate;
    private String createdBy;
    private String status;
    private Integer nextgenDocumentId;
    private String nextgenDocumentName;
    private String acronymIgnoreHash;
    private Boolean locked;
    private String updatedBy;
    private LocalDateTime lastUpdated;
    private Boolean isLockedByAnotherUser;
    private AcronymReportStatusSummary statusSummary;
    private AcronymReportCriticalitySummary criticalitySummary;
    private AcronymReportStatusSummary inconsistentStatusSummary;
    private AcronymReportCriticalitySummary inconsistentCriticalitySummary;
}
