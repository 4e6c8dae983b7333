/*
 * Bundle that FormulaCalculator builds once and reads for every row: columns by ref, a tree per
 * checked formula ref, and the calculation order.
 */
package com.calvitra.shredformula.calc;

import com.calvitra.shredformula.ast.FormulaNode;
import com.calvitra.shredformula.model.FormulaColumn;

import java.util.List;
import java.util.Map;

/**
 * A column set readied for repeated per-row calculation: every valid formula parsed into a tree and the columns ordered so a
 * formula's inputs are worked out before it. A formula that failed its check has no tree.
 */
public record CompiledFormulas(Map<String, FormulaColumn> columnsByRef, Map<String, FormulaNode> trees, List<String> order) {

    /** True where there's no column to calculate. */
    public boolean isEmpty() {
        // Only the order is tested: when ordering fails it is empty, so nothing is calculated even
        // though columns are present.
        return order.isEmpty();
    }

}
