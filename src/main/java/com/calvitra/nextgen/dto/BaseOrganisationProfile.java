/*
 * What every business-alignment profile carries besides its scored fields: the workspace, the
 * column names of the fields that hold values (and so count towards a score), and who saved it
 * last and when.
 */
package com.calvitra.nextgen.dto;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class BaseOrganisationProfile {
    private Integer workspaceId;
    private List<String> enabledFields;
    private OffsetDateTime lastUpdated;
    private String updatedBy;
}
