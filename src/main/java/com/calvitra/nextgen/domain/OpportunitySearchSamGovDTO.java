/*
 * SKELETON
 */
package com.calvitra.nextgen.domain;

import java.time.OffsetDateTime;

import java.time.OffsetDateTime;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpportunitySearchSamGovDTO {
    private String title;
    private Boolean tracked;
    private Boolean archived;
    private String responseDeadline;
    private Integer solNumber;
    private String departmentAgency;
    private String subTier;
    private String type;
    private String setAside;
    private String naicsCode;
    private String link;
    private String description;
    private OffsetDateTime postedDate;
    private Boolean active;
    private Integer score;
}
