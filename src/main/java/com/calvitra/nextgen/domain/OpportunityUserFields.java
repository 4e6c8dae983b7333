/*
 * The opportunity fields a user may set on any opportunity whatever its source: an estimated value
 * and a link to the opportunity elsewhere.
 */
package com.calvitra.nextgen.domain;

import java.math.BigDecimal;

public record OpportunityUserFields(BigDecimal estimatedValue, String externalLink) {
}
