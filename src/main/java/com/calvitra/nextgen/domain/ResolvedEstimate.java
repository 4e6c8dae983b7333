/*
 * The estimated value shown for an opportunity or proposal and its currency: the value a user
 * entered when there is one, otherwise the value the source published.
 */
package com.calvitra.nextgen.domain;

import java.math.BigDecimal;

public record ResolvedEstimate(BigDecimal amount, String currencyCode) {

    public static ResolvedEstimate of(BigDecimal sourceAmount, String sourceCurrency,
                                      BigDecimal userAmount, String userCurrency) {
        if (userAmount != null) {
            return new ResolvedEstimate(userAmount, userCurrency);
        }
        return new ResolvedEstimate(sourceAmount, sourceAmount == null ? null : sourceCurrency);
    }
}
