package com.calvitra.docrepostarter.responses;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user's delegated Microsoft Graph tokens. Responses of calls made with them extend this class
 * and carry the tokens in force after the call, which differ when the access token was refreshed.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AccessTokenResponse {
    private String accessToken;
    private String refreshToken;
    private String expiresIn;
}
