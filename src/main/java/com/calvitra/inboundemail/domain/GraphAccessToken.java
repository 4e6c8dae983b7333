/*
 * A Microsoft identity platform token response (client-credentials grant).
 */
package com.calvitra.inboundemail.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphAccessToken {

    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("token_type")
    private String tokenType;

    /** Seconds the token is valid. */
    @JsonProperty("expires_in")
    private Long expiresIn;
}
