/*
 * Holds single sign-on settings: an id, url, cert and whether identity-provider-initiated login is
 * allowed, with Lombok constructors and accessors.
 */
package com.calvitra.systemadmin.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class SSOAuthenticationRequest {
    private String id;
    private String url;
    private String cert;
    private boolean allowIdpInitiatedLogin;
}
