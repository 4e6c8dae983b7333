/*
 * Checks the user fields of an opportunity request. The estimated value may not be negative; a
 * value equal to what the source already publishes is not stored as a user value. The external
 * link, when given, must be an http or https address; a blank link counts as none.
 */
package com.calvitra.nextgen.service;

import com.calvitra.nextgen.domain.OpportunityUserFields;
import com.calvitra.nextgen.exception.InvalidOpportunityFieldException;
import com.calvitra.nextgen.exception.OpportunityFieldErrorCode;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.springframework.stereotype.Component;

@Component
public class OpportunityUserFieldsValidator {

    private static final String ESTIMATED_VALUE = "estimatedValue";
    private static final String EXTERNAL_LINK = "externalLink";

    /** The fields as they are to be stored. */
    public OpportunityUserFields validate(OpportunityUserFields fields, BigDecimal sourceEstimate)
            throws InvalidOpportunityFieldException {
        BigDecimal estimatedValue = fields == null ? null : fields.estimatedValue();
        if (estimatedValue != null && estimatedValue.signum() < 0) {
            throw new InvalidOpportunityFieldException(OpportunityFieldErrorCode.INVALID_ESTIMATED_VALUE, ESTIMATED_VALUE);
        }
        if (estimatedValue != null && sourceEstimate != null && estimatedValue.compareTo(sourceEstimate) == 0) {
            estimatedValue = null;
        }
        String link = fields == null || fields.externalLink() == null || fields.externalLink().isBlank()
                ? null : fields.externalLink().trim();
        if (link != null && !isWebAddress(link)) {
            throw new InvalidOpportunityFieldException(OpportunityFieldErrorCode.INVALID_EXTERNAL_LINK, EXTERNAL_LINK);
        }
        return new OpportunityUserFields(estimatedValue, link);
    }

    private static boolean isWebAddress(String link) {
        try {
            URI uri = new URI(link);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            return (scheme.equals("http") || scheme.equals("https")) && uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
