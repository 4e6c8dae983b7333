/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

import java.time.OffsetDateTime;
import org.jooq.JSONB;

import java.time.OffsetDateTime;
import org.jooq.JSONB;

import java.time.OffsetDateTime;
import org.jooq.JSONB;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CompareReport {
    private Boolean isLocked;
    private Boolean isLockedBy;
    private String name;
    private Integer reportId;
    private Integer nextgenEntityId;
    private String compareReport;
    private String status;
    private String oldFilename;
    private String newFilename;
    private OffsetDateTime createdAt;
    private JSONB compareResults;
    private String changeSummary;
    private String criticalitySummary;
    private String createdBy;
    private String fileType;
    private Boolean isLockedByAnotherUser;
}
