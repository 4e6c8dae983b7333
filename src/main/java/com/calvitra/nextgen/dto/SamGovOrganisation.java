/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

import java.util.List;

import java.util.List;
import org.jooq.JSONB;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SamGovOrganisation {
    private String[] contractTypes;
    private List<String> setAsides;
    private String[] naicsCodes;
    private List<String> departmentAgencies;
    private List<String> classificationCodes;
    private List<String> subTiers;
    private List<String> offices;
    private String officeLocation;
    private String placeOfPerformance;
    private List<String> enabledFields;
}
