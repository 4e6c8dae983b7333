/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

import java.time.OffsetDateTime;
import java.util.List;

import java.time.OffsetDateTime;

import java.time.OffsetDateTime;
import java.util.List;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpportunitySearch {
    private boolean profileDefined;
    private OffsetDateTime createdDate;
    private String title;
    private String externalId;
    private String departmentAgency;
    private List<String> naics;
    private String classificationCode;
    private String setAside;
    private String noticeType;
    private List<String> matchedColumns;
    private OffsetDateTime postedDate;
    private String responseDeadline;
    private boolean active;
    private Integer score;
    private boolean tracked;
    private boolean archived;
}
