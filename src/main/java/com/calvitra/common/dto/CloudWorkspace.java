/*
 * A workspace in the administration listings: the workspace with its user counts, dates (epoch
 * milliseconds), the settings the listing shows and its cloud licence, when it has one.
 */
package com.calvitra.common.dto;

import com.calvitra.license.entity.CloudLicense;
import com.calvitra.usermanagement.Workspace;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class CloudWorkspace extends Workspace {

    private static final long serialVersionUID = 1L;

    private int numUsers;
    private int numActiveUsers;
    private long dateModified;
    private long lastSignInTime;
    private boolean anonymizeUsers;
    private String passwordExpiryPeriod;
    private int reservedLicenses;
    private CloudLicense cloudLicense;
}
