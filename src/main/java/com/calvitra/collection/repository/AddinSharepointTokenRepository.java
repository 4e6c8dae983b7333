/*
 * Stores SharePoint tokens in ADDIN_SHAREPOINT_TOKEN, one row per Word add-in session and
 * workspace, each tied to a parent ADDIN_REFRESH_TOKEN session. findActiveSessionId supplies the
 * session id that upsert keys on. findForActiveSession returns a row whose id updateTokens and
 * deleteById then take. Every lookup and the cleanup share sessionIsActive, so a row that a read
 * would no longer find is exactly a row that deleteForInactiveSessions removes.
 */
package com.calvitra.collection.repository;

import static com.calvitra.documentstore.db.tables.AddinRefreshToken.ADDIN_REFRESH_TOKEN;
import static com.calvitra.documentstore.db.tables.AddinSharepointToken.ADDIN_SHAREPOINT_TOKEN;

import com.calvitra.addinauth.enums.ClientOrigin;

import java.time.OffsetDateTime;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class AddinSharepointTokenRepository {

  private final DSLContext dslContext;

  /**
   * Returns the newest active Word add-in session by ISSUED_AT. A user may have several active
   * sessions, and only the latest is returned. The result is empty when none is active.
   */
  public Optional<Long> findActiveSessionId(String userName, OffsetDateTime now) {
    return dslContext
        .select(ADDIN_REFRESH_TOKEN.ID)
        .from(ADDIN_REFRESH_TOKEN)
        .where(ADDIN_REFRESH_TOKEN.USER_NAME.eq(userName))
        .and(ADDIN_REFRESH_TOKEN.CLIENT_ORIGIN.eq(ClientOrigin.WORD_ADDIN.name()))
        .and(sessionIsActive(now))
        .orderBy(ADDIN_REFRESH_TOKEN.ISSUED_AT.desc())
        .limit(1)
        .fetchOptional(ADDIN_REFRESH_TOKEN.ID);
  }

  /**
   * Inserts a new row. If a row already exists for the same session and workspace, it overwrites
   * only the token fields and stamps UPDATED_AT, so the user name stays as first written. ON
   * CONFLICT needs a unique constraint over those two columns.
   */
  public void upsert(AddinSharepointTokenRow row) {
    dslContext
        .insertInto(ADDIN_SHAREPOINT_TOKEN)
        .set(ADDIN_SHAREPOINT_TOKEN.ADDIN_REFRESH_TOKEN_ID, row.addinRefreshTokenId())
        .set(ADDIN_SHAREPOINT_TOKEN.USER_NAME, row.userName())
        .set(ADDIN_SHAREPOINT_TOKEN.WORKSPACE_ID, row.workspaceId())
        .set(ADDIN_SHAREPOINT_TOKEN.ACCESS_TOKEN, row.accessToken())
        .set(ADDIN_SHAREPOINT_TOKEN.REFRESH_TOKEN, row.refreshToken())
        .set(ADDIN_SHAREPOINT_TOKEN.EXPIRES_IN, row.expiresIn())
        .set(ADDIN_SHAREPOINT_TOKEN.ENCRYPTED, row.encrypted())
        .set(ADDIN_SHAREPOINT_TOKEN.BINDING, row.binding())
        .onConflict(ADDIN_SHAREPOINT_TOKEN.ADDIN_REFRESH_TOKEN_ID,
                    ADDIN_SHAREPOINT_TOKEN.WORKSPACE_ID)
        .doUpdate()
        .set(ADDIN_SHAREPOINT_TOKEN.ACCESS_TOKEN, row.accessToken())
        .set(ADDIN_SHAREPOINT_TOKEN.REFRESH_TOKEN, row.refreshToken())
        .set(ADDIN_SHAREPOINT_TOKEN.EXPIRES_IN, row.expiresIn())
        .set(ADDIN_SHAREPOINT_TOKEN.ENCRYPTED, row.encrypted())
        .set(ADDIN_SHAREPOINT_TOKEN.BINDING, row.binding())
        .set(ADDIN_SHAREPOINT_TOKEN.UPDATED_AT, OffsetDateTime.now())
        .execute();
  }

  /**
   * The join keeps only rows whose parent session is active. It filters on the token row's own
   * user name and workspace, takes the newest session first, and returns at most one row.
   */
  public Optional<AddinSharepointTokenRow> findForActiveSession(
      String userName, Integer workspaceId, OffsetDateTime now) {
    return dslContext
        .select(ADDIN_SHAREPOINT_TOKEN.fields())
        .from(ADDIN_SHAREPOINT_TOKEN)
        .join(ADDIN_REFRESH_TOKEN)
        .on(ADDIN_REFRESH_TOKEN.ID.eq(ADDIN_SHAREPOINT_TOKEN.ADDIN_REFRESH_TOKEN_ID))
        .where(ADDIN_SHAREPOINT_TOKEN.USER_NAME.eq(userName))
        .and(ADDIN_SHAREPOINT_TOKEN.WORKSPACE_ID.eq(workspaceId))
        .and(sessionIsActive(now))
        .orderBy(ADDIN_REFRESH_TOKEN.ISSUED_AT.desc())
        .limit(1)
        .fetchOptional()
        .map(AddinSharepointTokenRepository::toRow);
  }

  /**
   * Returns the number of rows changed: 1 for an existing id and 0 for an unknown one. UPDATED_AT
   * comes from the application clock, not the database's.
   */
  public int updateTokens(
      Long id, String accessToken, String refreshToken, String expiresIn, boolean encrypted) {
    return dslContext
        .update(ADDIN_SHAREPOINT_TOKEN)
        .set(ADDIN_SHAREPOINT_TOKEN.ACCESS_TOKEN, accessToken)
        .set(ADDIN_SHAREPOINT_TOKEN.REFRESH_TOKEN, refreshToken)
        .set(ADDIN_SHAREPOINT_TOKEN.EXPIRES_IN, expiresIn)
        .set(ADDIN_SHAREPOINT_TOKEN.ENCRYPTED, encrypted)
        .set(ADDIN_SHAREPOINT_TOKEN.UPDATED_AT, OffsetDateTime.now())
        .where(ADDIN_SHAREPOINT_TOKEN.ID.eq(id))
        .execute();
  }

  /**
   * Returns the number of rows removed, which is 0 when the id is unknown.
   */
  public int deleteById(Long id) {
    return dslContext.deleteFrom(ADDIN_SHAREPOINT_TOKEN)
        .where(ADDIN_SHAREPOINT_TOKEN.ID.eq(id))
        .execute();
  }

  /** Deletes token rows whose parent refresh-token session is revoked or expired. */
  public int deleteForInactiveSessions(OffsetDateTime now) {
    // A correlated NOT EXISTS keeps a token row only while its parent session is active at now.
    // Rows whose parent row no longer exists are therefore removed as well.
    return dslContext
        .deleteFrom(ADDIN_SHAREPOINT_TOKEN)
        .whereNotExists(
            DSL.selectOne()
                .from(ADDIN_REFRESH_TOKEN)
                .where(ADDIN_REFRESH_TOKEN.ID.eq(ADDIN_SHAREPOINT_TOKEN.ADDIN_REFRESH_TOKEN_ID))
                .and(sessionIsActive(now)))
        .execute();
  }

  /**
   * A session is active when REVOKED_AT is null and EXPIRES_AT is strictly after now. A session
   * expiring exactly at now counts as inactive.
   */
  private static Condition sessionIsActive(OffsetDateTime now) {
    return ADDIN_REFRESH_TOKEN
        .REVOKED_AT
        .isNull()
        .and(ADDIN_REFRESH_TOKEN.EXPIRES_AT.gt(now));
  }

  /**
   * Maps a fetched record to a row. A null ENCRYPTED column reads as false.
   */
  private static AddinSharepointTokenRow toRow(Record r) {
    return new AddinSharepointTokenRow(
        r.get(ADDIN_SHAREPOINT_TOKEN.ID),
        r.get(ADDIN_SHAREPOINT_TOKEN.ADDIN_REFRESH_TOKEN_ID),
        r.get(ADDIN_SHAREPOINT_TOKEN.USER_NAME),
        r.get(ADDIN_SHAREPOINT_TOKEN.WORKSPACE_ID),
        r.get(ADDIN_SHAREPOINT_TOKEN.ACCESS_TOKEN),
        r.get(ADDIN_SHAREPOINT_TOKEN.REFRESH_TOKEN),
        r.get(ADDIN_SHAREPOINT_TOKEN.EXPIRES_IN),
        Boolean.TRUE.equals(r.get(ADDIN_SHAREPOINT_TOKEN.ENCRYPTED)),
        r.get(ADDIN_SHAREPOINT_TOKEN.BINDING));
  }
}
