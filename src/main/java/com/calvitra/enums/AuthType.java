/*
 * How users sign in: USERNAME_PASSWORD (the local user store) or SSO through SAML. SAML is also
 * the name of the authentication scheme kept in AuthSettings while SSO is on.
 */
package com.calvitra.enums;

public enum AuthType {
    USERNAME_PASSWORD,
    SSO,
    SAML
}
