/*
 * Wraps FormulaCalculator for callers: forColumns compiles a column set once, and calculate runs
 * it on each row's value map, turning each result into its wire form. The compiled set is held in
 * a final field and is only read afterwards.
 */
package com.calvitra.shredformula.calc;

import com.fasterxml.jackson.databind.JsonNode;
import com.calvitra.shredformula.model.FormulaColumn;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Calculates one row's formula columns from its raw inputs. It readies a column set once ({@link #forColumns columns}), then
 * works out each formula column per row ({@link #calculate}).
 */
public final class FormulaRowCalculator {

    private final CompiledFormulas compiled;

    private FormulaRowCalculator(CompiledFormulas compiled) {
        this.compiled = compiled;
    }

    /**
     * The catalogue — every column, in any order — over which a formula's inputs resolve and loops are caught. With no formula
     * column it compiles nothing and {@link #calculate} returns nothing.
     */
    public static FormulaRowCalculator forColumns(List<FormulaColumn> columns) {
        // When no column is a formula, compile is skipped, so no checking or ordering happens. The
        // empty CompiledFormulas then makes hasFormulas false.
        boolean anyFormula = columns.stream()
            .anyMatch(FormulaColumn::isFormula);
        return new FormulaRowCalculator(anyFormula ? FormulaCalculator.compile(columns)
            : new CompiledFormulas(Map.of(), Map.of(), List.of()));
    }

    /** Whether there's any column to calculate. */
    public boolean hasFormulas() {
        return !compiled.isEmpty();
    }

    /** The outcome of every ordered column for one row, keyed by column ref; empty when there's nothing to calculate. */
    public Map<String, FormulaResultDto> calculate(Map<String, JsonNode> rowValues) {
        Map<String, FormulaResultDto> results = new LinkedHashMap<>();
        // Returns a new empty map without calling calculateRow.
        if (!hasFormulas()) {
            return results;
        }
        // The LinkedHashMap keeps calculateRow's calculation order.
        FormulaCalculator.calculateRow(compiled, rowValues)
            .forEach((ref, result) -> results.put(ref, FormulaResultDto.of(result)));
        return results;
    }

}
