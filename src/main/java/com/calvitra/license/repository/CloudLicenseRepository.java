/*
 * Reads the per-workspace licences of the cloud service (table cloud_licenses).
 */
package com.calvitra.license.repository;

import static com.calvitra.documentstore.db.tables.CloudLicenses.CLOUD_LICENSES;

import com.calvitra.license.entity.CloudLicense;
import com.calvitra.license.entity.LicenseType;

import java.sql.SQLException;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.springframework.stereotype.Repository;

/**
 * Each call runs one query through the injected DSLContext and turns the row into a CloudLicense
 * with toLicense. Any failure is logged and rethrown as an SQLException with a fixed message, so
 * callers only ever see that checked type.
 */
@Slf4j
@Repository
@RequiredArgsConstructor
public class CloudLicenseRepository {

    private final DSLContext dslContext;

    /** The workspace's licence (the newest row if several exist), or empty when it has none. */
    public Optional<CloudLicense> getLicenseByWorkspaceId(int workspaceId) throws SQLException {
        try {
            // Ordering by ID descending with limit 1 keeps the highest-ID row when a workspace has
            // several. With no row, fetchOptional gives empty and map never calls toLicense.
            return dslContext.selectFrom(CLOUD_LICENSES)
                    .where(CLOUD_LICENSES.WORKSPACE_ID.eq(workspaceId))
                    .orderBy(CLOUD_LICENSES.ID.desc())
                    .limit(1)
                    .fetchOptional()
                    .map(CloudLicenseRepository::toLicense);
        } catch (Exception e) {
            log.error("Error reading the licence of workspace {}", workspaceId, e);
            // The cause is only logged; the thrown exception carries just the fixed message.
            throw new SQLException("Error getting license");
        }
    }

    private static CloudLicense toLicense(Record r) {
        CloudLicense license = new CloudLicense();
        license.setId(r.get(CLOUD_LICENSES.ID));
        license.setWorkspaceId(r.get(CLOUD_LICENSES.WORKSPACE_ID));
        Short users = r.get(CLOUD_LICENSES.NUMBER_USERS);
        // A NULL seat count is read as 0 seats, so the row still maps.
        license.setNumberOfUsers(users == null ? 0 : users);
        license.setExpiryDate(r.get(CLOUD_LICENSES.EXPIRY_DATE));
        try {
            // fromLicenseTypeName signals an unrecognised name with IllegalArgumentException, the
            // only exception caught here.
            license.setLicenseType(LicenseType.fromLicenseTypeName(r.get(CLOUD_LICENSES.LICENSE_TYPE)));
        } catch (IllegalArgumentException e) {
            // An unknown stored type leaves the type null, which License treats as expired.
            log.warn("Unrecognised cloud_licenses.license_type '{}'", r.get(CLOUD_LICENSES.LICENSE_TYPE));
        }
        return license;
    }
}
