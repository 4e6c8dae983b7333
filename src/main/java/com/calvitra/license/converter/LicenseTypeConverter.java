/*
 * Binds request parameters such as licenseType=trial or licenseType=DOCS_TRIAL to LicenseType.
 */
package com.calvitra.license.converter;

import com.calvitra.license.entity.LicenseType;

import org.springframework.core.convert.converter.Converter;

public class LicenseTypeConverter implements Converter<String, LicenseType> {

    @Override
    public LicenseType convert(String source) {
        return source.isBlank() ? null : LicenseType.fromLicenseTypeName(source);
    }
}
