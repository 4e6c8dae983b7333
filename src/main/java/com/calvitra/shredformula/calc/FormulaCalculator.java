/*
 * Evaluates formula columns over rows in two stages. compile checks each formula against all the
 * columns, keeps the tree of each one that passes, and orders the columns. calculateRow then walks
 * that order and evaluates each tree against a Row, which reads persisted numbers or earlier
 * results from the same results map. Blank flows through arithmetic, aggregates skip blanks, and
 * the first failure met is returned. The order matters because a column that reads another formula
 * column sees only a result already in the map.
 */
package com.calvitra.shredformula.calc;

import com.fasterxml.jackson.databind.JsonNode;
import com.calvitra.shredformula.ast.BinaryNode;
import com.calvitra.shredformula.ast.CallNode;
import com.calvitra.shredformula.ast.ColumnRefNode;
import com.calvitra.shredformula.ast.FormulaNode;
import com.calvitra.shredformula.ast.GroupNode;
import com.calvitra.shredformula.check.FormulaCheckOutcome;
import com.calvitra.shredformula.check.FormulaChecker;
import com.calvitra.shredformula.graph.FormulaDependencyGraph;
import com.calvitra.shredformula.model.FormulaColumn;
import com.calvitra.shredformula.model.FormulaFunction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works out the formula columns of a row, readying a column set once so many rows can then be calculated cheaply. A formula that
 * fails its check is logged and kept without a formula — it has no tree, so calculating it falls back to blank.
 */
public final class FormulaCalculator {

    private static final Logger LOG = LoggerFactory.getLogger(FormulaCalculator.class);

    private FormulaCalculator() {
    }

    /**
     * Validates every formula column in {@code columns} against {@link FormulaChecker} and orders the columns. If the ordering
     * can't complete it is logged and no column is calculated.
     */
    public static CompiledFormulas compile(List<FormulaColumn> columns) {
        // Insertion-ordered map of every column by ref; if two columns share a ref, the later one
        // is kept.
        Map<String, FormulaColumn> columnsByRef = new LinkedHashMap<>();
        columns.forEach(column -> columnsByRef.put(column.ref(), column));
        Map<String, FormulaNode> trees = new HashMap<>();
        List<FormulaColumn> calculable = new ArrayList<>();
        // The checker is given the graph of the full, unaltered column list.
        FormulaDependencyGraph graph = FormulaDependencyGraph.of(columns);
        for (FormulaColumn column : columns) {
            // Non-formula columns go into the ordering list unchanged.
            if (!column.isFormula()) {
                calculable.add(column);
                continue;
            }
            FormulaCheckOutcome outcome = FormulaChecker.check(column.formula(), column.ref(), columns, graph);
            if (outcome.isValid()) {
                trees.put(column.ref(), outcome.tree());
                calculable.add(column);
            }
            else {
                LOG.warn("Formula column {} can't be calculated: {}", column.ref(), outcome.fault().message());
                // A failed formula is kept with a null formula and no tree. calculateRow gives it
                // BLANK, and any formula reading it also sees BLANK rather than a failure.
                calculable.add(new FormulaColumn(column.ref(), column.name(), column.type(), null));
            }
        }
        // Ordering uses the adjusted list, not the original columns.
        return new CompiledFormulas(columnsByRef, trees, orderOf(calculable));
    }

    /**
     * Calculates every ordered column for one row, reading each from {@code values} — a column's persisted value, keyed by ref —
     * or from another column's already-calculated result. A column without a tree is blank; a divide by zero or a non-finite
     * result is a failure. The returned map is in calculation order.
     */
    public static Map<String, FormulaResult> calculateRow(CompiledFormulas compiled, Map<String, JsonNode> values) {
        Map<String, FormulaResult> results = new LinkedHashMap<>();
        // Row shares the results map that is being filled, which is how a later column reads an
        // earlier column's result.
        Row row = new Row(compiled.columnsByRef(), values, results);
        for (String ref : compiled.order()) {
            FormulaNode tree = compiled.trees()
                .get(ref);
            // Example: with order [a, b], a = 3 / x and b = a * 2, a row with x = 0 gives a a
            // divide-by-zero failure naming x. b then gets a failure naming a.
            results.put(ref, tree == null ? FormulaResult.BLANK : finite(evaluate(tree, row)));
        }
        return results;
    }

    private static List<String> orderOf(List<FormulaColumn> calculable) {
        try {
            return FormulaDependencyGraph.of(calculable)
                .calculationOrder();
        }
        catch (IllegalStateException loop) {
            // Only IllegalStateException is caught; it yields an empty order, so every row
            // calculates nothing.
            LOG.warn("Formula columns can't be ordered: {}", loop.getMessage());
            return List.of();
        }
    }

    private static FormulaResult finite(FormulaResult result) {
        // This catches overflow as well as NaN: 1e308 * 10 is Infinity and is reported as
        // DIVIDE_BY_ZERO_ON_ROW. BLANK and failures pass through unchanged.
        if (result instanceof FormulaResult.Value value && !Double.isFinite(value.number())) {
            return new FormulaResult.Failure(FormulaResultMessage.DIVIDE_BY_ZERO_ON_ROW, null);
        }
        return result;
    }

    private static FormulaResult evaluate(FormulaNode node, Row row) {
        if (node instanceof ColumnRefNode ref) {
            return row.input(ref.ref());
        }
        if (node instanceof GroupNode group) {
            return evaluate(group.inner(), row);
        }
        if (node instanceof BinaryNode binary) {
            return binary(binary, row);
        }
        if (node instanceof CallNode call) {
            return call(call, row);
        }
        // Any other node, such as a NameNode, evaluates to BLANK.
        return FormulaResult.BLANK;
    }

    private static FormulaResult binary(BinaryNode node, Row row) {
        // The left side is evaluated first, and any non-value returns at once. So for blank + 5
        // the right side is never read and the result is BLANK, unlike in an aggregate.
        FormulaResult left = evaluate(node.left(), row);
        if (!(left instanceof FormulaResult.Value leftValue)) {
            return left;
        }
        FormulaResult right = evaluate(node.right(), row);
        if (!(right instanceof FormulaResult.Value rightValue)) {
            return right;
        }
        double a = leftValue.number();
        double b = rightValue.number();
        return switch (node.operator()) {
            case ADD -> new FormulaResult.Value(a + b);
            case SUBTRACT -> new FormulaResult.Value(a - b);
            case MULTIPLY -> new FormulaResult.Value(a * b);
            // b == 0 is true for both 0.0 and -0.0, so either is reported as a divide by zero
            // rather than producing an infinity.
            case DIVIDE -> b == 0 ? divideByZero(node.right(), row) : new FormulaResult.Value(a / b);
        };
    }

    private static FormulaResult divideByZero(FormulaNode divisor, Row row) {
        // The divisor is (a grouping of) a column reference when there is one; name it then, else report the row.
        FormulaNode inner = divisor;
        // Nested brackets are unwrapped, so 6 / ((Qty)) still names Qty. A divisor like (Qty - 2)
        // with Qty at 2 names no column.
        while (inner instanceof GroupNode group) {
            inner = group.inner();
        }
        if (inner instanceof ColumnRefNode ref) {
            return new FormulaResult.Failure(FormulaResultMessage.DIVIDE_BY_ZERO, row.nameOf(ref.ref()));
        }
        return new FormulaResult.Failure(FormulaResultMessage.DIVIDE_BY_ZERO_ON_ROW, null);
    }

    private static FormulaResult call(CallNode call, Row row) {
        if (call.function() == FormulaFunction.ROUND || call.function() == FormulaFunction.ABS) {
            return single(call, row);
        }
        // An aggregate skips blank inputs and reads blank only when every input is, so SUM(1, blank) is 1.
        List<Double> numbers = new ArrayList<>();
        for (FormulaNode value : call.values()) {
            FormulaResult result = evaluate(value, row);
            // Arguments are evaluated in order, and the first failure is returned without reading
            // the rest.
            if (result instanceof FormulaResult.Failure) {
                return result;
            }
            if (result instanceof FormulaResult.Value number) {
                numbers.add(number.number());
            }
        }
        // Example: AVERAGE(2, blank, 4) collects [2, 4] and gives 3, while AVERAGE(blank) gives
        // BLANK.
        if (numbers.isEmpty()) {
            return FormulaResult.BLANK;
        }
        return new FormulaResult.Value(aggregate(call.function(), numbers));
    }

    private static double aggregate(FormulaFunction function, List<Double> numbers) {
        double sum = numbers.stream()
            .mapToDouble(Double::doubleValue)
            .sum();
        return switch (function) {
            case AVERAGE -> sum / numbers.size();
            // min() and max() can't be empty here, because call returns BLANK before reaching
            // aggregate when no number was collected.
            case MIN -> numbers.stream()
                .mapToDouble(Double::doubleValue)
                .min()
                .orElseThrow();
            case MAX -> numbers.stream()
                .mapToDouble(Double::doubleValue)
                .max()
                .orElseThrow();
            // SUM, and any other function that reaches here, uses the plain sum.
            default -> sum;
        };
    }

    private static FormulaResult single(CallNode call, Row row) {
        // Only the first argument is read; any further arguments are ignored.
        FormulaResult value = evaluate(call.values()
            .get(0), row);
        if (!(value instanceof FormulaResult.Value number)) {
            return value;
        }
        if (call.function() == FormulaFunction.ABS) {
            return new FormulaResult.Value(Math.abs(number.number()));
        }
        // An infinite or NaN can't be rounded; pass it on unchanged for the row's non-finite check to report.
        if (!Double.isFinite(number.number())) {
            return number;
        }
        // No places means 0. BigDecimal.valueOf goes through Double.toString, so ROUND(2.675, 2)
        // gives 2.68. HALF_UP rounds ties away from zero, so ROUND(-2.5) gives -3.
        int places = call.places() == null ? 0 : call.places();
        return new FormulaResult.Value(BigDecimal.valueOf(number.number())
            .setScale(places, RoundingMode.HALF_UP)
            .doubleValue());
    }

    /** One row's input lookup, chaining a column a formula reads to that column's own calculated result. */
    private record Row(Map<String, FormulaColumn> columnsByRef, Map<String, JsonNode> values, Map<String, FormulaResult> results) {

        FormulaResult input(String ref) {
            FormulaColumn column = columnsByRef.get(ref);
            // A ref with no column reads as BLANK rather than failing.
            if (column == null) {
                return FormulaResult.BLANK;
            }
            if (column.isFormula()) {
                // A formula input's result is taken from the shared map; if it hasn't been
                // calculated yet, it reads as BLANK.
                return fromFormula(column, results.getOrDefault(ref, FormulaResult.BLANK));
            }
            JsonNode value = values.get(ref);
            // Only a JSON number counts: a text node like "5", a JSON null or a missing value
            // reads as BLANK.
            return value != null && value.isNumber() ? new FormulaResult.Value(value.doubleValue()) : FormulaResult.BLANK;
        }

        String nameOf(String ref) {
            FormulaColumn column = columnsByRef.get(ref);
            // Falls back to the ref itself when the column is unknown.
            return column == null ? ref : column.name();
        }

        private static FormulaResult fromFormula(FormulaColumn column, FormulaResult result) {
            // A failed input column fails this one with a message naming that input; a value or blank passes through.
            if (result instanceof FormulaResult.Failure) {
                return new FormulaResult.Failure(FormulaResultMessage.INPUT_CANNOT_BE_WORKED_OUT, column.name());
            }
            return result;
        }
    }

}
