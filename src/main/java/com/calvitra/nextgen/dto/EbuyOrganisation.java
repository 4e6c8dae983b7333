/*
 * The eBuy business profile of a workspace: the agencies, vehicles, types, codes, categories and
 * deliveries an RFQ is scored against.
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
public class EbuyOrganisation extends BaseOrganisationProfile {
    private List<String> agencies;
    private List<String> contractVehicles;
    private List<String> contractTypes;
    private List<String> naicsCodes;
    private List<String> categories;
    private List<String> subAgencies;
    private List<String> deliveries;
}
