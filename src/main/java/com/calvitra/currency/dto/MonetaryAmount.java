/*
 * An amount of money and the ISO 4217 code of its currency.
 */
package com.calvitra.currency.dto;

import java.math.BigDecimal;

public record MonetaryAmount(BigDecimal amount, String currencyCode) {
}
