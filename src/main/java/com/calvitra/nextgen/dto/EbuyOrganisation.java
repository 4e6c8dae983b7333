/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

import java.util.List;
import org.jooq.JSONB;

import org.jooq.JSONB;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EbuyOrganisation {
    private List<String> enabledFields;
    private String[] agencies;
    private String[] contractVehicles;
    private String[] contractTypes;
    private String[] naicsCodes;
    private JSONB categories;
    private String[] subAgencies;
    private String[] deliveries;
}
