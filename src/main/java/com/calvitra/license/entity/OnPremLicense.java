/*
 * The single licence of an on-premises installation (a row of onprem_licenses), taken from a
 * verified licence file.
 */
package com.calvitra.license.entity;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OnPremLicense extends License {

    private static final long serialVersionUID = 1L;

    /** Licensee named in the licence file. */
    private String customerName;

    /** Identifier of the licence file. */
    private String licenseId;

    private LocalDateTime uploadedAt;
}
