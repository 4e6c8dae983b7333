/*
 * What an accepted licence file grants, returned after an upload.
 */
package com.calvitra.license.controller.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LicenseUploadResponse {

    private String licenseType;
    private int numberOfUsers;
    /** Formatted expiry date, or "Never". */
    private String expiryDate;
    private String customerName;
}
