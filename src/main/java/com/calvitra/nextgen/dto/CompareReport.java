/*
 * One compare (amendment) report of an entity: its id, the entity, name, status, file type, who
 * created it and when, the two compared files, the compared paragraphs or rows per sheet, the change
 * and criticality counts per sheet, the parsed compare result it was read from, and its lock state.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.terms.ComparedParagraphInfo;
import com.calvitra.utils.FileTypeUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CompareReport {
    private Integer reportId;
    private Integer nextgenEntityId;
    private String name;
    private ReportStatus status;
    private FileTypeUtils.DocType fileType;
    private LocalDateTime createdAt;
    private String createdBy;
    private String oldFilename;
    private String newFilename;
    private Map<String, List<ComparedParagraphInfo>> compareResults;
    private Map<String, AmendmentReportChangeSummary> changeSummary;
    private Map<String, AmendmentReportCriticalitySummary> criticalitySummary;
    @JsonIgnore
    private com.calvitra.report.excel.impl.compare.CompareReport compareReport;
    private Boolean isLocked;
    private String isLockedBy;
    private Boolean isLockedByAnotherUser;
}
