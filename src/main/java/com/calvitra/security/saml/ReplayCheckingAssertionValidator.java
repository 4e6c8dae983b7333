/*
 * Adds replay protection on top of another assertion validator. Recorded IDs are kept until the
 * assertion's acceptance window ends plus clockSkew. That end is the earlier of the Conditions
 * bound and the latest subject-confirmation bound, or one hour from now when neither exists.
 * Stored rows therefore outlive the period in which the delegate would still accept the assertion.
 */
package com.calvitra.security.saml;

import java.time.Duration;
import java.time.Instant;

import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.saml2.core.Saml2Error;
import org.springframework.security.saml2.core.Saml2ResponseValidatorResult;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml5AuthenticationProvider.AssertionToken;

/**
 * Wraps an assertion validator and, once the delegate accepts a signed assertion,
 * records its ID in an insert-if-absent store, rejecting any assertion whose ID is
 * already recorded. Only signed assertions are ever recorded.
 */
public class ReplayCheckingAssertionValidator implements Converter<AssertionToken, Saml2ResponseValidatorResult> {

    /**
     * Retention used when an assertion carries neither a {@code Conditions@NotOnOrAfter}
     * nor a {@code SubjectConfirmationData@NotOnOrAfter}.
     */
    private static final Duration NO_EXPIRY_FALLBACK = Duration.ofHours(1);

    private final Converter<AssertionToken, Saml2ResponseValidatorResult> delegate;

    private final ConsumedAssertionStore store;

    /**
     * Extra retention past an assertion's acceptance-window end, to absorb clock skew
     * between this host and the identity provider.
     */
    private final Duration clockSkew;

    public ReplayCheckingAssertionValidator(Converter<AssertionToken, Saml2ResponseValidatorResult> delegate,
                                            ConsumedAssertionStore store,
                                            Duration clockSkew) {
        this.delegate = delegate;
        this.store = store;
        this.clockSkew = clockSkew;
    }

    @Override
    public Saml2ResponseValidatorResult convert(AssertionToken token) {
        // The delegate runs first so that rejected assertions never take a place in the store; its
        // errors are returned unchanged.
        Saml2ResponseValidatorResult result = delegate.convert(token);
        if (result.hasErrors()) {
            return result;
        }
        Assertion assertion = token.getAssertion();
        // Assertions with no signature on themselves or their response pass through unrecorded and
        // are never checked for reuse.
        if (!isSignatureVerified(assertion)) {
            return result;
        }
        // Example: Conditions NotOnOrAfter 10:05 and confirmations ending 10:03 and 10:10 give the
        // earlier of 10:05 and 10:10, which is 10:05; with a two-minute clockSkew the row expires
        // at 10:07.
        Instant expiresAt = computeExpiry(assertion, Instant.now());
        // A false return means the ID was already recorded, and the delegate's success is replaced
        // by an invalid_assertion failure that names the ID.
        if (!store.recordIfAbsent(assertion.getID(), expiresAt)) {
            return Saml2ResponseValidatorResult.failure(new Saml2Error(
                    "invalid_assertion",
                    "SAML assertion [" + assertion.getID() + "] has already been used"));
        }
        return result;
    }

    /**
     * The signature may cover the assertion itself or be carried by the enclosing response.
     */
    private boolean isSignatureVerified(Assertion assertion) {
        if (assertion.isSigned()) {
            return true;
        }
        // A null parent, or one that is not a Response, yields false.
        return assertion.getParent() instanceof Response parent && parent.isSigned();
    }

    /**
     * With no window end, for example now 10:00 with a two-minute skew, the expiry is 11:02.
     */
    private Instant computeExpiry(Assertion assertion, Instant now) {
        Instant acceptanceEnd = acceptanceWindowEnd(assertion);
        Instant base = acceptanceEnd != null ? acceptanceEnd : now.plus(NO_EXPIRY_FALLBACK);
        return base.plus(clockSkew);
    }

    /**
     * The earlier of the {@code Conditions@NotOnOrAfter} and the latest
     * {@code SubjectConfirmationData@NotOnOrAfter} across all subject confirmations,
     * or whichever of the two is present.
     */
    private Instant acceptanceWindowEnd(Assertion assertion) {
        Conditions conditions = assertion.getConditions();
        Instant conditionsEnd = conditions != null ? conditions.getNotOnOrAfter() : null;
        Instant latestConfirmation = latestConfirmationNotOnOrAfter(assertion);
        if (conditionsEnd == null) {
            return latestConfirmation;
        }
        if (latestConfirmation == null) {
            return conditionsEnd;
        }
        return conditionsEnd.isBefore(latestConfirmation) ? conditionsEnd : latestConfirmation;
    }

    /**
     * Confirmations without data or without NotOnOrAfter are skipped. Returns null when the
     * subject is absent or no confirmation has a bound.
     */
    private Instant latestConfirmationNotOnOrAfter(Assertion assertion) {
        if (assertion.getSubject() == null) {
            return null;
        }
        Instant latest = null;
        for (SubjectConfirmation confirmation : assertion.getSubject().getSubjectConfirmations()) {
            SubjectConfirmationData data = confirmation.getSubjectConfirmationData();
            if (data == null || data.getNotOnOrAfter() == null) {
                continue;
            }
            if (latest == null || data.getNotOnOrAfter().isAfter(latest)) {
                latest = data.getNotOnOrAfter();
            }
        }
        return latest;
    }
}
