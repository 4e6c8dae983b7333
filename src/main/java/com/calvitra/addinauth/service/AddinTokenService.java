/*
 * Issues and checks the add-in's tokens. Access tokens are opaque random strings held in memory
 * with the user, client and authorities they were issued for, valid addin.auth.access-token-ttl
 * (default 15 minutes). Refresh tokens are opaque random strings valid addin.auth.refresh-token-ttl
 * (default 30 days); only their SHA-256 hash is stored (table addin_refresh_token) and each is used
 * once: a refresh revokes it and issues a new pair. A user holds one active refresh token per client
 * origin, so a new sign-in revokes the one before. Revoking a user's tokens (sign-out by an
 * admin, role changes) ends both kinds.
 */
package com.calvitra.addinauth.service;

import static com.calvitra.documentstore.db.tables.AddinRefreshToken.ADDIN_REFRESH_TOKEN;

import com.calvitra.addinauth.dto.AddinTokenResponse;
import com.calvitra.addinauth.enums.ClientOrigin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class AddinTokenService {

    /** What an access token stands for. */
    public record AccessToken(String username, ClientOrigin clientOrigin, List<GrantedAuthority> authorities,
                              Instant expiresAt) {
    }

    /** The user and client of a refresh token that was just used up. */
    public record RefreshTokenOwner(String username, ClientOrigin clientOrigin) {
    }

    private static final int USER_AGENT_MAX = 512;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, AccessToken> accessTokens = new ConcurrentHashMap<>();
    private final DSLContext dslContext;
    private final Duration accessTokenTtl;
    private final Duration refreshTokenTtl;

    public AddinTokenService(DSLContext dslContext,
                             @Value("${addin.auth.access-token-ttl:PT15M}") Duration accessTokenTtl,
                             @Value("${addin.auth.refresh-token-ttl:P30D}") Duration refreshTokenTtl) {
        this.dslContext = dslContext;
        this.accessTokenTtl = accessTokenTtl;
        this.refreshTokenTtl = refreshTokenTtl;
    }

    /** Issues a new access token and refresh token for the user, revoking the user's active one. */
    @Transactional
    public AddinTokenResponse issueTokens(String username, ClientOrigin clientOrigin,
                                          Collection<? extends GrantedAuthority> authorities,
                                          String userAgent, String ipAddress) {
        Instant now = Instant.now();
        dropExpiredAccessTokens(now);
        String accessToken = newToken();
        accessTokens.put(hash(accessToken),
                new AccessToken(username, clientOrigin, List.copyOf(authorities), now.plus(accessTokenTtl)));

        String refreshToken = newToken();
        Instant refreshExpiresAt = now.plus(refreshTokenTtl);
        dslContext.update(ADDIN_REFRESH_TOKEN)
                .set(ADDIN_REFRESH_TOKEN.REVOKED_AT, now.atOffset(ZoneOffset.UTC))
                .where(ADDIN_REFRESH_TOKEN.USER_NAME.eq(username))
                .and(ADDIN_REFRESH_TOKEN.CLIENT_ORIGIN.eq(clientOrigin.name()))
                .and(ADDIN_REFRESH_TOKEN.REVOKED_AT.isNull())
                .execute();
        dslContext.insertInto(ADDIN_REFRESH_TOKEN)
                .set(ADDIN_REFRESH_TOKEN.USER_NAME, username)
                .set(ADDIN_REFRESH_TOKEN.CLIENT_ORIGIN, clientOrigin.name())
                .set(ADDIN_REFRESH_TOKEN.TOKEN_HASH, hash(refreshToken))
                .set(ADDIN_REFRESH_TOKEN.ISSUED_AT, now.atOffset(ZoneOffset.UTC))
                .set(ADDIN_REFRESH_TOKEN.EXPIRES_AT, refreshExpiresAt.atOffset(ZoneOffset.UTC))
                .set(ADDIN_REFRESH_TOKEN.USER_AGENT, StringUtils.truncate(userAgent, USER_AGENT_MAX))
                .set(ADDIN_REFRESH_TOKEN.IP_ADDRESS, ipAddress)
                .execute();
        return new AddinTokenResponse(accessToken, accessTokenTtl.toSeconds(), refreshToken, refreshExpiresAt);
    }

    /** The access token's meaning while it is valid. */
    public Optional<AccessToken> resolveAccessToken(String accessToken) {
        if (StringUtils.isBlank(accessToken)) {
            return Optional.empty();
        }
        String key = hash(accessToken);
        AccessToken token = accessTokens.get(key);
        if (token == null) {
            return Optional.empty();
        }
        if (!token.expiresAt().isAfter(Instant.now())) {
            accessTokens.remove(key);
            return Optional.empty();
        }
        return Optional.of(token);
    }

    /**
     * Uses up a valid refresh token (it is revoked) and returns its owner; empty when the token is
     * unknown, revoked or expired.
     */
    @Transactional
    public Optional<RefreshTokenOwner> consumeRefreshToken(String refreshToken) {
        if (StringUtils.isBlank(refreshToken)) {
            return Optional.empty();
        }
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        var row = dslContext.selectFrom(ADDIN_REFRESH_TOKEN)
                .where(ADDIN_REFRESH_TOKEN.TOKEN_HASH.eq(hash(refreshToken)))
                .and(ADDIN_REFRESH_TOKEN.REVOKED_AT.isNull())
                .and(ADDIN_REFRESH_TOKEN.EXPIRES_AT.gt(now))
                .forUpdate()
                .fetchOptional();
        row.ifPresent(r -> dslContext.update(ADDIN_REFRESH_TOKEN)
                .set(ADDIN_REFRESH_TOKEN.REVOKED_AT, now)
                .where(ADDIN_REFRESH_TOKEN.ID.eq(r.getId()))
                .execute());
        return row.map(r -> new RefreshTokenOwner(r.getUserName(), toOrigin(r.getClientOrigin())));
    }

    /** Revokes one refresh token; unknown or already revoked tokens are ignored. */
    public void revokeRefreshToken(String refreshToken) {
        if (StringUtils.isBlank(refreshToken)) {
            return;
        }
        dslContext.update(ADDIN_REFRESH_TOKEN)
                .set(ADDIN_REFRESH_TOKEN.REVOKED_AT, OffsetDateTime.now(ZoneOffset.UTC))
                .where(ADDIN_REFRESH_TOKEN.TOKEN_HASH.eq(hash(refreshToken)))
                .and(ADDIN_REFRESH_TOKEN.REVOKED_AT.isNull())
                .execute();
    }

    /** Revokes every active refresh token of the user and returns how many there were. */
    public int revokeAllForUser(String username) {
        return dslContext.update(ADDIN_REFRESH_TOKEN)
                .set(ADDIN_REFRESH_TOKEN.REVOKED_AT, OffsetDateTime.now(ZoneOffset.UTC))
                .where(ADDIN_REFRESH_TOKEN.USER_NAME.equalIgnoreCase(username))
                .and(ADDIN_REFRESH_TOKEN.REVOKED_AT.isNull())
                .execute();
    }

    /** Ends every access token of the user at once. */
    public void revokeAccessTokensForUser(String username) {
        accessTokens.values().removeIf(token -> token.username().equalsIgnoreCase(username));
    }

    private void dropExpiredAccessTokens(Instant now) {
        accessTokens.values().removeIf(token -> !token.expiresAt().isAfter(now));
    }

    private static ClientOrigin toOrigin(String stored) {
        try {
            return ClientOrigin.valueOf(stored);
        } catch (RuntimeException e) {
            return ClientOrigin.WORD_ADDIN;
        }
    }

    private String newToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String hash(String token) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
