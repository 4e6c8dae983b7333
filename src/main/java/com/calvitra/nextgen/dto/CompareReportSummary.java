/*
 * One compare report in a report list: its id, name, status, file type, who created it and when,
 * the compared files, the change and criticality counts summed over its sheets, and lock state.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.utils.FileTypeUtils;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CompareReportSummary {
    private Integer reportId;
    private Integer nextgenEntityId;
    private String name;
    private ReportStatus status;
    private FileTypeUtils.DocType fileType;
    private LocalDateTime createdAt;
    private String createdBy;
    private String oldFilename;
    private String newFilename;
    private AmendmentReportChangeSummary changeSummary;
    private AmendmentReportCriticalitySummary criticalitySummary;
    private Boolean isLocked;
    private String isLockedBy;
    private Boolean isLockedByAnotherUser;
}
