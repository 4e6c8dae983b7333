/*
 * Keeps consumed SAML assertion IDs with their expiry in one table through jOOQ. It serves the
 * replay validator's insert-if-absent check and the hourly purge.
 */
package com.calvitra.security.saml;

import static com.calvitra.documentstore.db.tables.SamlConsumedAssertion.SAML_CONSUMED_ASSERTION;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * jOOQ-backed {@link ConsumedAssertionStore}.
 */
@Repository
@RequiredArgsConstructor
public class SamlConsumedAssertionRepository implements ConsumedAssertionStore {

    private final DSLContext dslContext;

    /**
     * Inserts the assertion ID unless it is already present; returns true only when
     * a new row was inserted.
     */
    @Override
    public boolean recordIfAbsent(String assertionId, Instant expiresAt) {
        // A conflict on a unique key makes the insert a no-op, so a repeated ID inserts zero rows
        // and returns false. Expiry is stored at UTC offset.
        int inserted = dslContext.insertInto(SAML_CONSUMED_ASSERTION)
                .set(SAML_CONSUMED_ASSERTION.ASSERTION_ID, assertionId)
                .set(SAML_CONSUMED_ASSERTION.EXPIRES_AT, expiresAt.atOffset(ZoneOffset.UTC))
                .onConflictDoNothing()
                .execute();
        return inserted == 1;
    }

    public int deleteExpiredBefore(OffsetDateTime cutoff) {
        // Uses strict less-than, so a row whose expiry equals the cutoff is kept until the next
        // run; returns the number of rows removed.
        return dslContext.deleteFrom(SAML_CONSUMED_ASSERTION)
                .where(SAML_CONSUMED_ASSERTION.EXPIRES_AT.lt(cutoff))
                .execute();
    }
}
