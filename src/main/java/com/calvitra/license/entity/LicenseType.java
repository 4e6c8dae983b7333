/*
 * Kinds of licence. The stored value (cloud_licenses.license_type, onprem_licenses.license_type
 * and the licence file) is licenseTypeName; displayLabel is what screens and reports show.
 */
package com.calvitra.license.entity;

import lombok.Getter;

@Getter
public enum LicenseType {

    DOCS_SUBSCRIPTION("subscription", "Subscription"),
    DOCS_TRIAL("trial", "Trial"),
    DOCS_INTERNAL("internal", "Internal");

    private final String licenseTypeName;
    private final String displayLabel;

    LicenseType(String licenseTypeName, String displayLabel) {
        this.licenseTypeName = licenseTypeName;
        this.displayLabel = displayLabel;
    }

    /**
     * Maps a stored value (or a constant name) to its type, ignoring case.
     *
     * @throws IllegalArgumentException when the value names no type
     */
    public static LicenseType fromLicenseTypeName(String name) {
        if (name != null) {
            String value = name.trim();
            for (LicenseType type : values()) {
                if (type.licenseTypeName.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("Unknown license type: " + name);
    }
}
