/*
 * Bridges saved layout columns and the formula engine. A layout's columns become formula columns,
 * each with a ref. A formula about to be stored is parsed into one canonical spelling, then its
 * refs are rewritten through a map the caller supplies. Refs for unsaved columns come from list
 * position, so the index passed to storedFormula must refer to the same column list that
 * toFormulaColumns was given.
 */
package com.calvitra.shreddingtemplate.util;

import com.calvitra.shreddingtemplate.dto.ShreddingTemplateLayout;
import com.calvitra.shredformula.lexer.FormulaLexer;
import com.calvitra.shredformula.model.FormulaColumn;
import com.calvitra.shredformula.model.FormulaColumnType;
import com.calvitra.shredformula.parser.FormulaParser;
import com.calvitra.shredformula.parser.FormulaSyntaxException;
import com.calvitra.shredformula.refs.FormulaRefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Adapts a saved layout's columns for formula checking.
 */
public final class ShreddingTemplateFormulas {

    /** A formula's longest length. */
    public static final int MAX_FORMULA_LENGTH = 4000;

    private static final String NEW_COLUMN_REF_PREFIX = "new-";

    private ShreddingTemplateFormulas() {
        // can't instantiate
    }

    /**
     * Adapts the columns for formula checking, positionally: a column's ref is the stored {@code refKey} when present or
     * {@code new-<index>} otherwise.
     */
    public static List<FormulaColumn> toFormulaColumns(List<ShreddingTemplateLayout.Column> columns) {
        // The output keeps the input's order and size, so an empty list gives an empty list and
        // index i here matches column i.
        List<FormulaColumn> formulaColumns = new ArrayList<>();
        
        for (int index = 0; index < columns.size(); index++) {
            ShreddingTemplateLayout.Column column = columns.get(index);
            formulaColumns.add(new FormulaColumn(refOf(column, index), column.getName(), FormulaColumnType.fromColumnType(column.getType()),
                    column.getFormula()));
        }
        
        return formulaColumns;
    }

    /**
     * The stored formula for {@code formulaColumns.get(index)}: canonicalised, then its refs rewritten through
     * {@code idsByRef}. A formula that doesn't parse is rewritten as given.
     */
    public static String storedFormula(List<FormulaColumn> formulaColumns, int index, Map<String, String> idsByRef) {
        return FormulaRefs.rewrite(canonicalOrAsIs(formulaColumns.get(index)
            .formula()), idsByRef);
    }

    /**
     * Canonicalises a formula, so the store holds a single spelling rather than what a user typed; one that doesn't parse is
     * returned as given.
     */
    public static String canonicalOrAsIs(String formula) {
        // Only a syntax failure falls back to the raw text; any other exception from lexing or
        // parsing propagates to the caller.
        try {
            return FormulaRefs.canonical(FormulaParser.parse(FormulaLexer.tokenize(formula)));
        }
        catch (FormulaSyntaxException ignored) {
            return formula;
        }
    }

    private static String refOf(ShreddingTemplateLayout.Column column, int index) {
        // A column with no refKey at position 3 gets "new-3", so reordering unsaved columns
        // changes their refs.
        return Objects.requireNonNullElse(column.refKey(), NEW_COLUMN_REF_PREFIX + index);
    }

}
