/*
 * Carries authentication settings back to a caller: the auth type as text, plus password expiry,
 * id, url, cert and whether IdP-initiated login is allowed.
 */
package com.calvitra.systemadmin.dto;

import com.calvitra.enums.AuthType;

import lombok.Getter;
import lombok.Setter;

public class AuthenticationResponse {

    @Getter
    private String authentication;
    @Getter @Setter
    private String passwordExpiry;
    @Getter @Setter
    private String id;
    @Getter @Setter
    private String url;
    @Getter @Setter
    private String cert;
    @Getter @Setter
    private boolean allowIdpInitiatedLogin;

    /**
     * Stores the enum's toString text, so callers pass the enum while the field stays a String; a
     * null argument throws NullPointerException.
     */
    public void setAuthentication(Enum<AuthType> authentication) {
        this.authentication = authentication.toString();
    }

}
