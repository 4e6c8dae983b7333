/*
 * The UK tender business profile of a workspace: the authorities, CPV codes, notice types and
 * other OCDS fields a tender is scored against, plus the range of estimated values sought.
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
public class UkTenderOrganisation extends BaseOrganisationProfile {
    private List<String> contractingAuthorities;
    private List<String> cpvCodes;
    private List<String> noticeTypes;
    private List<String> suitabilities;
    private List<String> deliveryRegions;
    private List<String> localities;
    private List<String> countries;
    private List<String> buyerTypes;
    private List<String> procedureTypes;
    private Integer estimatedValueMin;
    private Integer estimatedValueMax;
}
