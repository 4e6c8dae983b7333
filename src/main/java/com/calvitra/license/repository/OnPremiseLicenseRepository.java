/*
 * Stores the licence of an on-premises installation (table onprem_licenses). An installation holds
 * one licence: saving a new one replaces what was stored. Rows are written only from a licence
 * file that LicenseUploadService has verified.
 */
package com.calvitra.license.repository;

import static com.calvitra.documentstore.db.tables.OnpremLicenses.ONPREM_LICENSES;

import com.calvitra.common.condition.OnPremiseModeCondition;
import com.calvitra.license.entity.LicenseType;
import com.calvitra.license.entity.OnPremLicense;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * This bean exists only when OnPremiseModeCondition matches. LicenseService and
 * LicenseUploadService reach it through ObjectProvider: when it is absent, the first finds no
 * licence and the second refuses uploads.
 */
@Slf4j
@Repository
@RequiredArgsConstructor
@Conditional(OnPremiseModeCondition.class)
public class OnPremiseLicenseRepository {

    private final DSLContext dslContext;

    /**
     * Returns every stored row with the highest ID first; an empty table gives an empty list.
     */
    public List<OnPremLicense> getAllLicenses() {
        return dslContext.selectFrom(ONPREM_LICENSES)
                .orderBy(ONPREM_LICENSES.ID.desc())
                .fetch(OnPremiseLicenseRepository::toLicense);
    }

    /** The licence in force: the most recently stored one. */
    public Optional<OnPremLicense> getLicense() {
        // Loads all rows and keeps the first, which after the descending order is the highest ID.
        // It is empty when no licence is stored.
        return getAllLicenses().stream().findFirst();
    }

    /** Replaces any stored licence with this one. */
    @Transactional
    public void replaceLicense(OnPremLicense license) {
        // Under @Transactional the delete and the insert commit together, so if the insert fails
        // the delete is rolled back and the previous licence stays.
        dslContext.deleteFrom(ONPREM_LICENSES).execute();
        // The licence type must be set, or getLicenseTypeName cannot be called on it. UPLOADED_AT
        // comes from the server clock at write time, not from the licence.
        dslContext.insertInto(ONPREM_LICENSES)
                .set(ONPREM_LICENSES.NUMBER_USERS, license.getNumberOfUsers())
                .set(ONPREM_LICENSES.EXPIRY_DATE, license.getExpiryDate())
                .set(ONPREM_LICENSES.LICENSE_TYPE, license.getLicenseType().getLicenseTypeName())
                .set(ONPREM_LICENSES.CUSTOMER_NAME, license.getCustomerName())
                .set(ONPREM_LICENSES.LICENSE_ID, license.getLicenseId())
                .set(ONPREM_LICENSES.UPLOADED_AT, LocalDateTime.now())
                .execute();
    }

    private static OnPremLicense toLicense(Record r) {
        OnPremLicense license = new OnPremLicense();
        license.setId(r.get(ONPREM_LICENSES.ID));
        Short users = r.get(ONPREM_LICENSES.NUMBER_USERS);
        // A NULL seat count is read as 0 seats.
        license.setNumberOfUsers(users == null ? 0 : users);
        license.setExpiryDate(r.get(ONPREM_LICENSES.EXPIRY_DATE));
        license.setCustomerName(r.get(ONPREM_LICENSES.CUSTOMER_NAME));
        license.setLicenseId(r.get(ONPREM_LICENSES.LICENSE_ID));
        license.setUploadedAt(r.get(ONPREM_LICENSES.UPLOADED_AT));
        try {
            license.setLicenseType(LicenseType.fromLicenseTypeName(r.get(ONPREM_LICENSES.LICENSE_TYPE)));
        } catch (IllegalArgumentException e) {
            // An unknown stored type is logged and leaves the returned licence without a type.
            log.warn("Unrecognised onprem_licenses.license_type '{}'", r.get(ONPREM_LICENSES.LICENSE_TYPE));
        }
        return license;
    }
}
