/*
 * Decrypts the encrypted assertions of a SAML response with the keys of a named JCA provider
 * (calvitra.saml.decryption.jca-provider-name), as FIPS providers require. XML decryption is done
 * by OpenSAML, which this build does not contain (see stubs/opensaml): a response that carries
 * encrypted assertions is refused with a decryption error, and plain assertions pass through.
 */
package com.calvitra.security.saml;

import java.security.Provider;
import java.security.Security;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.saml2.core.Saml2Error;
import org.springframework.security.saml2.core.Saml2ErrorCodes;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml5AuthenticationProvider.ResponseToken;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticationException;

@Slf4j
public class FipsAwareResponseDecrypter implements Consumer<ResponseToken> {

    private final String jcaProviderName;

    public FipsAwareResponseDecrypter(String jcaProviderName) {
        this.jcaProviderName = jcaProviderName;
    }

    @Override
    public void accept(ResponseToken responseToken) {
        if (responseToken.getResponse().getEncryptedAssertions().isEmpty()) {
            return;
        }
        Provider provider = Security.getProvider(jcaProviderName);
        if (provider == null) {
            throw new Saml2AuthenticationException(new Saml2Error(Saml2ErrorCodes.DECRYPTION_ERROR,
                    "JCA provider " + jcaProviderName + " is not installed"));
        }
        log.error("Encrypted SAML assertions cannot be decrypted: XML decryption is not available in this build");
        throw new Saml2AuthenticationException(new Saml2Error(Saml2ErrorCodes.DECRYPTION_ERROR,
                "Encrypted assertions are not supported"));
    }
}
