package com.calvitra.service;

/**
 * Where the stored host came from.
 */
public enum PublicHostnameSource {
    /** Copied from {@code vtdocs.hostname}. */
    ENV,
    /** From a login by a {@code SYSTEM_ADMIN} account. */
    ADMIN_LOGIN,
    /** From a SAML login by any other user, which only fills an empty slot. */
    SAML_LOGIN
}
