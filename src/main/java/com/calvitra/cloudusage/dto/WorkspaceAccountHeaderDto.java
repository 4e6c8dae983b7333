/*
 * Account header of the Customer Success workspace view: name and status, plan and seat limit,
 * seats used in the window, licence expiry with its expired and internal-only flags, the last
 * sign-in and the number of sign-ins in the window.
 */
package com.calvitra.cloudusage.dto;

import java.time.LocalDate;
import java.time.OffsetDateTime;

public record WorkspaceAccountHeaderDto(
        String workspaceName,
        boolean active,
        String plan,
        int licenseLimit,
        int licensesUsed,
        LocalDate expiryDate,
        boolean expired,
        boolean internalOnly,
        OffsetDateTime lastActive,
        int signInCount) {
}
