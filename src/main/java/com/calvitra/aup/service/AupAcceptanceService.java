/*
 * The acceptable-use policy (AUP) in force and who accepted it. The version in force is
 * aup.version; left empty, no AUP is in force and nobody has to accept one. Acceptances are rows
 * of users_aup_acceptance (user name, version, time); accepting an older version does not count.
 */
package com.calvitra.aup.service;

import static com.calvitra.documentstore.db.tables.UsersAupAcceptance.USERS_AUP_ACCEPTANCE;

import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;
import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AupAcceptanceService {

    private final DSLContext dslContext;
    private final String currentVersion;

    public AupAcceptanceService(DSLContext dslContext, @Value("${aup.version:}") String currentVersion) {
        this.dslContext = dslContext;
        this.currentVersion = StringUtils.trimToEmpty(currentVersion);
    }

    /** The AUP version in force, or empty when none is. */
    public String getCurrentVersion() {
        return currentVersion;
    }

    public boolean isAupRequired() {
        return !currentVersion.isEmpty();
    }

    /** Whether the user may use the API: no AUP is in force, or the user accepted its version. */
    public boolean hasAcceptedCurrentVersion(String username) {
        if (!isAupRequired()) {
            return true;
        }
        return username != null && dslContext.fetchExists(USERS_AUP_ACCEPTANCE,
                USERS_AUP_ACCEPTANCE.USER_NAME.equalIgnoreCase(username)
                        .and(USERS_AUP_ACCEPTANCE.AUP_VERSION.eq(currentVersion)));
    }

    /** Records that the user accepted the version in force; with none in force there is nothing to accept. */
    public void accept(String username) {
        if (!isAupRequired()) {
            return;
        }
        dslContext.insertInto(USERS_AUP_ACCEPTANCE)
                .set(USERS_AUP_ACCEPTANCE.USER_NAME, username)
                .set(USERS_AUP_ACCEPTANCE.AUP_VERSION, currentVersion)
                .set(USERS_AUP_ACCEPTANCE.ACCEPTED_AT, LocalDateTime.now())
                .onConflictDoNothing()
                .execute();
    }
}
