/*
 * Reads and writes the system-wide authentication setting, kept as the AUTHENTICATION_TYPE row
 * whose WORKSPACE_ID is null. getAuthType never throws and falls back to a default object, while
 * the check, update and insert methods turn every failure into a SQLException. updateAuthType only
 * changes existing null-workspace rows, so hasAuthType is what tells whether a row has to be
 * inserted first.
 */
package com.calvitra.systemadmin.repository;

import com.calvitra.workspace.AuthenticationType;

import java.sql.SQLException;

import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import static com.calvitra.documentstore.db.tables.AuthenticationType.AUTHENTICATION_TYPE;

@Repository
public class AuthenticationRepository {

    private final DSLContext dslContext;

    @Autowired
    public AuthenticationRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }


    /**
     * limit(1) keeps fetchOne from failing when several null-workspace rows exist; with no row,
     * fetchOne returns null, the into call throws, and the catch returns the fallback.
     */
    public AuthenticationType getAuthType(){
        try {
            return dslContext.selectFrom(AUTHENTICATION_TYPE)
                    .where(AUTHENTICATION_TYPE.WORKSPACE_ID.isNull())
                    .limit(1)
                    .fetchOne()
                    .into(AuthenticationType.class);
        } catch (Exception e) {
           // The fallback is built from false and nulls, so callers get an object, never null,
           // both for a missing row and for a database error.
           return new AuthenticationType(null,false,null,null,null);
        }
    }

    public boolean hasAuthType() throws SQLException {
        try {
            return dslContext.fetchExists(dslContext.selectFrom(AUTHENTICATION_TYPE)
                    .where(AUTHENTICATION_TYPE.WORKSPACE_ID.isNull()));
        } catch (Exception e) {
            throw new SQLException("Error checking if system has auth type");
        }
    }

    /**
     * Updates every null-workspace row; when none exists it changes zero rows and raises nothing.
     */
    public void updateAuthType(boolean isSso, byte[] samlConfig,boolean allowIdpInitiatedLogin) throws SQLException {
        try{
            dslContext.update(AUTHENTICATION_TYPE)
                    .set(AUTHENTICATION_TYPE.IS_SSO, isSso)
                    .set(AUTHENTICATION_TYPE.SAML_CONFIG, samlConfig)
                    .set(AUTHENTICATION_TYPE.ALLOW_IDP_INITIATED_LOGIN, allowIdpInitiatedLogin)
                    .where(AUTHENTICATION_TYPE.WORKSPACE_ID.isNull())
                    .execute();
        } catch (Exception e) {
            throw new SQLException("Error updating authentication type");
        }
    }

    /**
     * Inserts a row with a null WORKSPACE_ID; nothing here stops a second such row from being
     * added.
     */
    public void insertAuthType(boolean isSso, byte[] samlConfig,boolean allowIdpInitiatedLogin) throws SQLException {
        try {
            dslContext.insertInto(AUTHENTICATION_TYPE,
                            AUTHENTICATION_TYPE.WORKSPACE_ID,
                            AUTHENTICATION_TYPE.IS_SSO,
                            AUTHENTICATION_TYPE.SAML_CONFIG,
                            AUTHENTICATION_TYPE.ALLOW_IDP_INITIATED_LOGIN)
                    .values(null, isSso, samlConfig, allowIdpInitiatedLogin)
                    .execute();
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }
}
