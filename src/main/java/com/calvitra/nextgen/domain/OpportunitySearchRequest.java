/*
 * A SAM.gov search as the search page posts it: paging and sort, keywords and title words, NAICS
 * and PSC codes (comma separated), set-asides, notice types and agencies, minimum business
 * alignment score, date ranges as MM/dd/yyyy text (posted, due, created) or a due-within-days
 * window, sub-tier, office, office location, place of performance, source scope (SAM.gov, PIEE or
 * both) and the active flag.
 */
package com.calvitra.nextgen.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class OpportunitySearchRequest {
    private Integer pageNumber = 0;
    private Integer pageSize = 1000;
    private String sortColumn;
    private String sortOrder = "DESC";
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
}
