/*
 * Lists the validation problems for entered test SSO settings, each pairing the name of the
 * offending input with a message shown to the user.
 */
package com.calvitra.security.saml;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum SamlParameterProblem {
    ENTITY_ID_MISSING(Field.ENTITY_ID, "Identity Provider Entity ID cannot be empty"),
    SSO_URL_INVALID(Field.SSO_URL, "Identity Provider SSO URL must start with http:// or https://"),
    /**
     * Used for a missing, non-Base64 or unparsable certificate alike, since validateCertificate
     * maps every other CertificateException here.
     */
    CERTIFICATE_UNREADABLE(Field.CERTIFICATE, "Identity Provider certificate could not be read. "
            + "Paste only the certificate, as Base64 or a single PEM block, without a private key"),
    CERTIFICATE_EXPIRED(Field.CERTIFICATE, "Identity Provider certificate has expired"),
    CERTIFICATE_NOT_YET_VALID(Field.CERTIFICATE, "Identity Provider certificate is not valid yet");

    /**
     * Holds one of the Field constants, which match the request parameter names of
     * SamlTestController's initiate endpoint so a client can mark the bad input.
     */
    private final String field;
    private final String message;

    /** Field identifiers carried by these problems. */
    public static final class Field {
        public static final String ENTITY_ID = "entityId";
        public static final String SSO_URL = "ssoUrl";
        public static final String CERTIFICATE = "certificate";

        private Field() {
        }
    }
}
