/*
 * Holds one ADDIN_REFRESH_TOKEN row as a jOOQ updatable record with nine columns at fixed
 * positions 0 to 8, keyed by a single Long. Each setter writes its position and marks it changed,
 * and each getter casts the stored object back to the column type. A row is created empty, from
 * nine values, or copied from the AddinRefreshToken pojo, after which change flags on null,
 * non-nullable columns are cleared.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.AddinRefreshToken;

import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class AddinRefreshTokenRecord extends UpdatableRecordImpl<AddinRefreshTokenRecord> {

    private static final long serialVersionUID = 1L;

    public void setId(Long value) {
        set(0, value);
    }

    public Long getId() {
        // Position 0 and the Long cast must agree with the table definition; if they drift apart,
        // the cast throws ClassCastException at runtime.
        return (Long) get(0);
    }

    public void setUserName(String value) {
        set(1, value);
    }

    public String getUserName() {
        return (String) get(1);
    }

    public void setClientOrigin(String value) {
        set(2, value);
    }

    public String getClientOrigin() {
        return (String) get(2);
    }

    public void setTokenHash(String value) {
        set(3, value);
    }

    public String getTokenHash() {
        return (String) get(3);
    }

    public void setIssuedAt(OffsetDateTime value) {
        set(4, value);
    }

    public OffsetDateTime getIssuedAt() {
        return (OffsetDateTime) get(4);
    }

    public void setExpiresAt(OffsetDateTime value) {
        set(5, value);
    }

    public OffsetDateTime getExpiresAt() {
        // OffsetDateTime equality also compares offsets, so checking this value against another
        // time should use isBefore, isAfter or isEqual, which compare instants.
        return (OffsetDateTime) get(5);
    }

    public void setRevokedAt(OffsetDateTime value) {
        set(6, value);
    }

    public OffsetDateTime getRevokedAt() {
        // The record gives null no special meaning: it is returned both for an unset field and for
        // a NULL column.
        return (OffsetDateTime) get(6);
    }

    public void setUserAgent(String value) {
        set(7, value);
    }

    public String getUserAgent() {
        return (String) get(7);
    }

    public void setIpAddress(String value) {
        set(8, value);
    }

    public String getIpAddress() {
        return (String) get(8);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Long> key() {
        // Valid only while the primary key is a single Long column, as the Record1<Long> cast
        // assumes.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached AddinRefreshTokenRecord
     */
    public AddinRefreshTokenRecord() {
        // All fields start null and unflagged, and a DSLContext must attach the record before it
        // can be stored.
        super(AddinRefreshToken.ADDIN_REFRESH_TOKEN);
    }

    /**
     * Create a detached, initialised AddinRefreshTokenRecord
     */
    public AddinRefreshTokenRecord(Long id, String userName, String clientOrigin, String tokenHash, OffsetDateTime issuedAt, OffsetDateTime expiresAt, OffsetDateTime revokedAt, String userAgent, String ipAddress) {
        // Parameters follow column order 0 to 8. The three OffsetDateTime arguments are adjacent
        // and easy to swap without a compile error.
        super(AddinRefreshToken.ADDIN_REFRESH_TOKEN);

        setId(id);
        setUserName(userName);
        setClientOrigin(clientOrigin);
        setTokenHash(tokenHash);
        setIssuedAt(issuedAt);
        setExpiresAt(expiresAt);
        setRevokedAt(revokedAt);
        setUserAgent(userAgent);
        setIpAddress(ipAddress);
        // Clears the change flag on null values in non-nullable columns, so an insert omits them
        // and the database defaults apply.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised AddinRefreshTokenRecord
     */
    public AddinRefreshTokenRecord(com.calvitra.documentstore.db.tables.pojos.AddinRefreshToken value) {
        super(AddinRefreshToken.ADDIN_REFRESH_TOKEN);

        // Passing null produces an empty record with no change flags.
        if (value != null) {
            setId(value.getId());
            setUserName(value.getUserName());
            setClientOrigin(value.getClientOrigin());
            setTokenHash(value.getTokenHash());
            setIssuedAt(value.getIssuedAt());
            setExpiresAt(value.getExpiresAt());
            setRevokedAt(value.getRevokedAt());
            setUserAgent(value.getUserAgent());
            setIpAddress(value.getIpAddress());
            resetChangedOnNotNull();
        }
    }
}
