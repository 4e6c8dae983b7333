/*
 * What the web app shows about the installation: version, build, Intercom settings, licence state and the opportunity data sources on offer.
 */
package com.calvitra.dto;

import com.calvitra.nextgen.enums.EntityTypes;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApplicationInfo {

    private String productVersion;

    private String buildNumber;

    private boolean intercomEnabled;

    private String intercomAppId;

    private String gitCommit;

    private List<EntityTypes> availableOpportunityDatasources;

    private boolean licensed;

    private boolean hasLicenseExpired;
}
