/*
 * Removes stale OAuth2 registered-client rows with one SQL DELETE built through jOOQ. The marker
 * test, the cutoff and the check that no authorization refers to the client all sit in the same
 * statement. The correlated NOT EXISTS means a row is judged and deleted at once, with no separate
 * read first.
 */
package com.calvitra.mcp.repository;

import static com.calvitra.documentstore.db.tables.Oauth2Authorization.OAUTH2_AUTHORIZATION;
import static com.calvitra.documentstore.db.tables.Oauth2RegisteredClient.OAUTH2_REGISTERED_CLIENT;

import com.calvitra.mcp.config.ConditionalOnMcpEnabled;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * Repository of OAuth2 registered client records. Exists to support targeted cleanup
 * of dynamically registered clients that are no longer associated with any
 * authorization.
 */
@Repository
@ConditionalOnMcpEnabled
@RequiredArgsConstructor
public class McpOAuthClientRepository {

    /** Marks clients created by dynamic client registration. */
    static final String DYNAMICALLY_REGISTERED_MARKER = "\"settings.client.vt-dynamically-registered\":true";

    private final DSLContext dslContext;

    /**
     * Deletes dynamically registered clients that have no authorizations and were issued
     * before the supplied cutoff.
     *
     * <p>Clients with remaining authorizations, or clients issued at or after the
     * cutoff, are left untouched.</p>
     *
     * @param issuedBefore registered clients issued before this instant are eligible
     * @return the number of deleted client rows
     */
    public int deleteUnusedDynamicallyRegisteredClients(LocalDateTime issuedBefore) {
        // jOOQ's contains is a LIKE substring match on the settings text. The stored JSON must
        // therefore hold the marker exactly, with its quotes and no spaces around the colon.
        // Otherwise nothing is deleted.
        return dslContext.deleteFrom(OAUTH2_REGISTERED_CLIENT)
                .where(OAUTH2_REGISTERED_CLIENT.CLIENT_SETTINGS.contains(DYNAMICALLY_REGISTERED_MARKER))
                .and(OAUTH2_REGISTERED_CLIENT.CLIENT_ID_ISSUED_AT.lt(issuedBefore))
                .andNotExists(
                        dslContext.selectOne()
                                .from(OAUTH2_AUTHORIZATION)
                                .where(OAUTH2_AUTHORIZATION.REGISTERED_CLIENT_ID
                                        .eq(OAUTH2_REGISTERED_CLIENT.ID)))
                .execute();
    }
}
