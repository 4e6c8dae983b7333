/*
 * The SAM.gov business profile of a workspace: the agencies, codes, set-asides, offices and places
 * an opportunity is scored against.
 */
package com.calvitra.nextgen.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class SamGovOrganisation extends BaseOrganisationProfile {
    private List<String> departmentAgencies;
    private List<String> naicsCodes;
    private List<String> classificationCodes;
    private List<String> contractTypes;
    private List<String> setAsides;
    private List<String> subTiers;
    private List<String> offices;
    private String placeOfPerformance;
    private String officeLocation;
}
