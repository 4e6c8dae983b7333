/*
 * An ISO 4217 currency as amounts are labelled with it: looked up by code (any letter case), with
 * the symbol shown next to amounts, as the US locale writes it (e.g. $ for USD; currencies without
 * a US symbol show their code, as CurrencyService does).
 */
package com.calvitra.currency;

import java.util.Locale;
import java.util.Optional;

public final class Currency {

    private final java.util.Currency currency;

    private Currency(java.util.Currency currency) {
        this.currency = currency;
    }

    /** The currency with this ISO code; empty for a blank or unknown code. */
    public static Optional<Currency> fromCode(String code) {
        if (code == null || code.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(new Currency(java.util.Currency.getInstance(code.trim().toUpperCase(Locale.ROOT))));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    public String getCode() {
        return currency.getCurrencyCode();
    }

    public String getSymbol() {
        return currency.getSymbol(Locale.US);
    }
}
