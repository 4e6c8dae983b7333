/*
 * Finds the first problem among a template layout's formula columns. problemIn converts the
 * layout's columns into FormulaColumn form, indexes them by ref and builds one dependency graph
 * shared by every check. It then examines each formula column in layout order and stops at the
 * first column with a problem. problemOf checks the columns a formula uses before handing it to
 * FormulaChecker, and turns any fault into one of the user-facing messages.
 */
package com.calvitra.shreddingtemplate.service;

import com.calvitra.shreddingtemplate.dto.ShreddingTemplateLayout;
import com.calvitra.shreddingtemplate.util.ShreddingTemplateFormulas;
import com.calvitra.shredformula.check.FormulaCheckOutcome;
import com.calvitra.shredformula.check.FormulaChecker;
import com.calvitra.shredformula.check.FormulaErrorCode;
import com.calvitra.shredformula.graph.FormulaDependencyGraph;
import com.calvitra.shredformula.model.FormulaColumn;
import com.calvitra.shredformula.refs.FormulaRefs;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Checks the formula columns of a template file before it is imported:
 * references to columns that are not in the file, references to non-numeric
 * columns, loops between formulas and any other fault the formula checker
 * reports.
 */
final class TemplateFileFormulaValidator {

    /**
     * The message templates take the formula column's name first, then the offending ref or the
     * used column's name.
     */
    static final String MISSING_COLUMN = "The formula in \"%s\" uses a column that isn't in the file (\"%s\").";
    static final String WRONG_COLUMN_TYPE =
            "The formula in \"%s\" uses \"%s\", but a formula can only use Number and Formula columns.";
    static final String LOOP = "The formulas in \"%s\" and \"%s\" go round in a loop.";
    static final String OTHER_FAULT = "The formula in \"%s\" can't be used: %s";

    private TemplateFileFormulaValidator() {
    }

    /** The first problem found in the layout's formula columns, if any. */
    static Optional<String> problemIn(ShreddingTemplateLayout layout) {
        List<FormulaColumn> columns = ShreddingTemplateFormulas.toFormulaColumns(layout.getColumns());
        // When refs are duplicated the first column keeps the slot, so a reference resolves to the
        // earliest column with that ref.
        Map<String, FormulaColumn> byRef = columns.stream().collect(Collectors.toMap(
                FormulaColumn::ref, Function.identity(), (first, second) -> first));
        FormulaDependencyGraph graph = FormulaDependencyGraph.of(columns);

        // Only formula columns are checked. findFirst on this lazy stream stops at the first
        // problem, so later columns aren't examined.
        return columns.stream().filter(FormulaColumn::isFormula)
                .map(column -> problemOf(column, columns, byRef, graph))
                .flatMap(Optional::stream)
                .findFirst();
    }

    /**
     * Reference checks run before {@link FormulaChecker}, so a missing or
     * non-numeric column is reported as such.
     */
    private static Optional<String> problemOf(FormulaColumn column, List<FormulaColumn> columns,
            Map<String, FormulaColumn> byRef, FormulaDependencyGraph graph) {
        // Refs are checked in the order FormulaRefs returns them; the first missing or non-numeric
        // one is reported and the rest are skipped.
        for (String ref : FormulaRefs.refs(column.formula())) {
            FormulaColumn used = byRef.get(ref);
            if (used == null) {
                // The raw ref is reported because there is no column whose name could be given.
                return Optional.of(MISSING_COLUMN.formatted(column.name(), ref));
            }
            if (!used.isNumeric()) {
                return Optional.of(WRONG_COLUMN_TYPE.formatted(column.name(), used.name()));
            }
        }
        // Runs only once every ref resolves to a numeric column.
        FormulaCheckOutcome outcome = FormulaChecker.check(column.formula(), column.ref(), columns, graph);
        if (outcome.isValid()) {
            return Optional.empty();
        }
        if (outcome.fault().code() == FormulaErrorCode.LOOP) {
            // Falls back to the column's own name when the graph finds no loop.
            String other = graph.findLoop(column.ref()).map(loopRef -> byRef.get(loopRef).name())
                    .orElse(column.name());
            return Optional.of(LOOP.formatted(column.name(), other));
        }
        // Any other fault passes the checker's own message through.
        return Optional.of(OTHER_FAULT.formatted(column.name(), outcome.fault().message()));
    }
}
