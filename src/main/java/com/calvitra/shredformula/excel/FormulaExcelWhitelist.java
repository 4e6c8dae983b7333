/*
 * Validates a translated formula by deleting every allowed token and accepting only when nothing
 * remains.
 */
package com.calvitra.shredformula.excel;

import java.util.regex.Pattern;

/**
 * Positive whitelist for translated formulas: every token must be a known Excel function name, an A1
 * cell reference, a digit 0-2, a sentinel literal, the empty string literal, an operator, or
 * punctuation. Anything else (other quotes, brackets, ranges, functions outside the set,
 * identifiers) is rejected.
 */
public final class FormulaExcelWhitelist {

  /**
   * Alternatives are tried left to right at each position, so IFERROR precedes IF and ISERROR
   * precedes ISERR; otherwise the shorter name would match first and leave an unmatched remainder.
   */
  private static final Pattern ALLOWED_TOKENS = Pattern.compile(
      "[A-Z]{1,3}[1-9][0-9]*"
          + "|IFERROR|IF|ISERROR|ISERR|ISNA|ISNUMBER|COUNT|NA|SUM|AVERAGE|MIN|MAX|ROUND|ABS"
          + "|-?9\\.99E\\+307"
          + "|\"\"|[0-2]"
          + "|[-+*/(),=]");

  private FormulaExcelWhitelist() {
  }

  /** True when the formula contains only whitelisted tokens. */
  public static boolean matches(String formula) {
    // null is rejected outright, and any leftover character, including whitespace, makes the
    // result false.
    return formula != null && ALLOWED_TOKENS.matcher(formula).replaceAll("").isEmpty();
  }
}
