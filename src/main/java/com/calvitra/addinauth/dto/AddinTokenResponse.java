package com.calvitra.addinauth.dto;

import java.time.Instant;

/**
 * Tokens for the add-in: a short-lived access token for the Authorization: Bearer header and a
 * single-use refresh token that obtains the next pair.
 */
public record AddinTokenResponse(String accessToken, long accessTokenExpiresInSeconds, String refreshToken,
                                 Instant refreshTokenExpiresAt) {
}
