/*
 * SKELETON
 */
package com.calvitra.nextgen.domain;

import java.util.List;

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
public class OpportunitySearchRequest {
    private Integer pageNumber;
    private Integer pageSize;
    private String keywords;
    private String name;
    private String naics;
    private String classificationCode;
    private List<String> setAside;
    private List<String> noticeType;
    private List<String> departmentAgencies;
    private Integer businessAlignmentScore;
    private String postedFrom;
    private String postedTo;
    private String dueFrom;
    private String dueTo;
    private Integer relativeDueDate;
    private String createdFrom;
    private String createdTo;
    private String subTier;
    private String office;
    private String officeLocation;
    private String placeOfPerformance;
    private String source;
    private Boolean active;
    private String sortColumn;
}
