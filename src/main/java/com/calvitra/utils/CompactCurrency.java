/*
 * Turns a BigDecimal amount into a short display string with a currency symbol. format picks the
 * unit by comparing the absolute value, rounded as it would be shown, with one thousand, one million and one billion, then
 * withSuffix divides by that unit, rounds half up to one decimal and drops a trailing .0; the sign
 * is written in front of the symbol.
 */
package com.calvitra.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Abbreviates a monetary amount for display, with a currency symbol and one decimal place
 * when scaled, e.g. {@code $3.2K}, {@code $4.5M}. Amounts below one thousand are shown
 * in full, rounded to whole units, e.g. {@code $432}.
 */
public final class CompactCurrency {

	private static final BigDecimal THOUSAND = BigDecimal.valueOf(1_000);
	private static final BigDecimal MILLION = BigDecimal.valueOf(1_000_000);
	private static final BigDecimal BILLION = BigDecimal.valueOf(1_000_000_000);

	private static final String DEFAULT_SYMBOL = "$";

	private CompactCurrency() {
	}

	/**
	 * Formats the amount for display.
	 *
	 * The currency text is used as the symbol as given; a null or empty currency
	 * falls back to "$".
	 *
	 * @param amount the monetary amount
	 * @param currency the currency symbol, possibly null
	 * @return the amount as a compact currency string, prefixed with "-" when negative
	 */
	public static String format(BigDecimal amount, String currency) {
		String symbol = currency != null && !currency.isEmpty() ? currency : DEFAULT_SYMBOL;
		// The sign is removed before scaling and written before the symbol, e.g. -2500 with "$"
		// gives "-$2.5K"; amount must not be null.
		String sign = amount.signum() < 0 ? "-" : "";
		BigDecimal value = amount.abs();
		if (value.setScale(0, RoundingMode.HALF_UP).compareTo(THOUSAND) < 0) {
			return sign + symbol + value.setScale(0, RoundingMode.HALF_UP).toPlainString();
		}
		if (value.divide(THOUSAND, 1, RoundingMode.HALF_UP).compareTo(THOUSAND) < 0) {
			return sign + withSuffix(value, THOUSAND, "K", symbol);
		}
		if (value.divide(MILLION, 1, RoundingMode.HALF_UP).compareTo(THOUSAND) < 0) {
			return sign + withSuffix(value, MILLION, "M", symbol);
		}
		return sign + withSuffix(value, BILLION, "B", symbol);
	}

	/**
	 * Divides down to one decimal place and trims a trailing ".0", so a round scaled value
	 * reads as a whole number (4.5M stays, exactly 5M reads as 5.0 → "5M").
	 */
	private static String withSuffix(BigDecimal value, BigDecimal unit, String suffix, String symbol) {
		// e.g. 3249 divided by 1000 rounds to 3.2, giving "$3.2K".
		BigDecimal scaled = value.divide(unit, 1, RoundingMode.HALF_UP);
		// stripTrailingZeros can leave a negative scale, e.g. 10.0 becomes 1E+1 with scale -1, so
		// the test is <= 0 and toBigInteger prints "10" instead of exponent form.
		String number = scaled.stripTrailingZeros().scale() <= 0
				? scaled.toBigInteger().toString()
				: scaled.toPlainString();
		return symbol + number + suffix;
	}

}
