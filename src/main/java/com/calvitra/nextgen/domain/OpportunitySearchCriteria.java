/*
 * SKELETON
 */
package com.calvitra.nextgen.domain;

import java.time.LocalDateTime;
import java.util.List;

import java.time.LocalDateTime;
import java.util.List;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpportunitySearchCriteria {
    private Integer workspaceId;
    private Integer pageSize;
    private String offset;
    private Integer businessAlignmentScore;
    private String[] naicsCodes;
    private List<String> classificationCodes;
    private List<String> departmentAgencies;
    private List<String> setAsides;
    private List<String> types;
    private String source;
    private Boolean active;
    private String officeLocation;
    private String placeOfPerformance;
    private String office;
    private String subTier;
    private String postedFrom;
    private String postedTo;
    private String responseDeadlineFrom;
    private String responseDeadlineTo;
    private String createdFrom;
    private String createdTo;
    private LocalDateTime relativeDueDate;
    private List<String> keywords;
    private List<String> titles;
    private String sortColumn;
    private String sortOrder;
}
