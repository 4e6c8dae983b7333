/*
 * Turns an on-premises or cloud license plus counts worked out by the caller into display figures:
 * total seats, seats taken, seats left and an expiry date formatted as text, with NEVER handed to
 * formatDate as its alternative text.
 */
package com.calvitra.systemadmin.dto;

import com.calvitra.license.entity.CloudLicense;
import com.calvitra.license.entity.OnPremLicense;
import com.calvitra.utils.DisplayDateFormats;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LicenseInfoResponse {
    private static final String NEVER = "Never";

    private int licenseCount;
    private int licensedUsers;
    private int unusedReservedLicenses;
    private int unusedLicenses;
    private int multiWorkspaceUsers;
    private String expiryDate;

    public LicenseInfoResponse(OnPremLicense onPremLicense, int unusedLicenses, int unusedReservedLicenses, int multiWorkspaceUsers) {
        this.licenseCount = onPremLicense.getLicenseCount();
        // Seats taken are the total minus both kinds of unused seat: 50 licenses with 10 unused
        // and 5 reserved but unused give 35 licensed users.
        this.licensedUsers = onPremLicense.getLicenseCount() - (unusedLicenses + unusedReservedLicenses);
        this.unusedLicenses = unusedLicenses;
        this.unusedReservedLicenses = unusedReservedLicenses;
        this.multiWorkspaceUsers = multiWorkspaceUsers;
        this.expiryDate = DisplayDateFormats.formatDate(onPremLicense.getExpiryDate(), NEVER);
    }

    public LicenseInfoResponse(CloudLicense cloudLicense, int remainingLicenses) {
        this.licenseCount = cloudLicense.getLicenseCount();
        // The cloud form has a single remaining count, so unusedReservedLicenses keeps its default
        // of 0; 20 licenses with 4 remaining give 16 licensed users.
        this.licensedUsers = cloudLicense.getLicenseCount() - remainingLicenses;
        this.unusedLicenses = remainingLicenses;
        this.multiWorkspaceUsers = 0;
        this.expiryDate = DisplayDateFormats.formatDate(cloudLicense.getExpiryDate(), NEVER);
    }
}
