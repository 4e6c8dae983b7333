/*
 * Decides whether a SAML response that answers no request sent by this service is accepted,
 * returning a success or failure result for the authentication provider's response validation. The
 * allow setting is read through the supplier on every call, so a change to it applies to the next
 * response without rebuilding the validator. When the setting allows, the response is not
 * inspected at all.
 */
package com.calvitra.security.saml;

import java.util.function.BooleanSupplier;

import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.saml2.core.Saml2Error;
import org.springframework.security.saml2.core.Saml2ResponseValidatorResult;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml5AuthenticationProvider;
import org.springframework.util.StringUtils;

/**
 * Single decision point for whether IdP-initiated (unsolicited) SAML responses are acceptable.
 *
 * <p>An unsolicited response — one carrying no InResponseTo anywhere (top-level or any assertion's
 * SubjectConfirmationData) — is rejected unless the supplied setting allows it.
 */
public class UnsolicitedResponseValidator
        implements Converter<OpenSaml5AuthenticationProvider.ResponseToken, Saml2ResponseValidatorResult> {

    static final String DISABLED_MESSAGE = "IdP-initiated sign-in is disabled. Start sign-in from CalviTra Docs.";

    private final BooleanSupplier idpInitiatedAllowed;

    public UnsolicitedResponseValidator(BooleanSupplier idpInitiatedAllowed) {
        this.idpInitiatedAllowed = idpInitiatedAllowed;
    }

    @Override
    public Saml2ResponseValidatorResult convert(OpenSaml5AuthenticationProvider.ResponseToken responseToken) {
        if (idpInitiatedAllowed.getAsBoolean() || isSolicited(responseToken.getResponse())) {
            return Saml2ResponseValidatorResult.success();
        }
        // Rejections from this check use the error code "invalid_in_response_to".
        return Saml2ResponseValidatorResult.failure(
                new Saml2Error("invalid_in_response_to", DISABLED_MESSAGE));
    }

    private boolean isSolicited(Response response) {
        // hasText treats a blank or whitespace-only value as absent, so InResponseTo=" " counts as
        // unsolicited.
        if (StringUtils.hasText(response.getInResponseTo())) {
            return true;
        }
        // A single confirmation carrying InResponseTo in any assertion makes the whole response
        // solicited. Assertions without a Subject cannot carry one and are skipped.
        for (Assertion assertion : response.getAssertions()) {
            if (assertion.getSubject() == null) {
                continue;
            }
            for (SubjectConfirmation confirmation : assertion.getSubject().getSubjectConfirmations()) {
                SubjectConfirmationData data = confirmation.getSubjectConfirmationData();
                if (data != null && StringUtils.hasText(data.getInResponseTo())) {
                    return true;
                }
            }
        }
        // Also reached for a response with no assertions and no top-level InResponseTo.
        return false;
    }
}
