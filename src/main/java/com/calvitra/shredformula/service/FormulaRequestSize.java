/*
 * Rejects a request whose formulas, counted together in characters, exceed a fixed total.
 */
package com.calvitra.shredformula.service;

import com.calvitra.shredformula.dto.FormulaColumnDto;
import com.calvitra.shredformula.exception.InvalidFormulaCheckRequestException;

import java.util.List;

final class FormulaRequestSize {

    private static final long MAX_FORMULA_CHARS = 100000L;

    private FormulaRequestSize() {
    }

    static void requireWithinLimit(List<FormulaColumnDto> columns, String formula)
            throws InvalidFormulaCheckRequestException {
        // Null formulas count as 0 and the sum is a long. The limit is inclusive, so a total of
        // exactly 100000 passes and 100001 fails.
        long total = lengthOf(formula) + columns.stream().mapToLong(c -> lengthOf(c.formula())).sum();
        if (total > MAX_FORMULA_CHARS) {
            throw new InvalidFormulaCheckRequestException(
                    "formulas total more than " + MAX_FORMULA_CHARS + " characters");
        }
    }

    private static long lengthOf(String formula) {
        return formula == null ? 0 : formula.length();
    }
}
