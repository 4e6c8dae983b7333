/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

import java.util.List;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UkTenderOrganisation {
    private List<String> enabledFields;
    private List<String> contractingAuthorities;
    private List<String> cpvCodes;
    private List<String> noticeTypes;
    private List<String> suitabilities;
    private List<String> deliveryRegions;
    private List<String> localities;
    private List<String> countries;
    private List<String> buyerTypes;
    private List<String> procedureTypes;
    private String estimatedValueMin;
    private String estimatedValueMax;
}
