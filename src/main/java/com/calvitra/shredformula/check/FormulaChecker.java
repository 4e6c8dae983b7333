/*
 * Validates one formula for a target column. It lexes and parses the text, flattens the tree into
 * a pre-order node list, then runs the name, self-reference, loop and limit checks in turn,
 * stopping at the first that finds a fault. A syntax error ends the run before any tree exists.
 * Each checker instance serves a single run: it indexes the columns by ref for lookups and display
 * names. It builds the dependency graph lazily, only when the loop check is reached and the caller
 * passed no graph.
 */
package com.calvitra.shredformula.check;

import com.calvitra.shredformula.ast.BinaryNode;
import com.calvitra.shredformula.ast.CallNode;
import com.calvitra.shredformula.ast.ColumnRefNode;
import com.calvitra.shredformula.ast.FormulaNode;
import com.calvitra.shredformula.ast.GroupNode;
import com.calvitra.shredformula.ast.NameNode;
import com.calvitra.shredformula.graph.FormulaDependencyGraph;
import com.calvitra.shredformula.lexer.FormulaLexer;
import com.calvitra.shredformula.model.FormulaColumn;
import com.calvitra.shredformula.parser.FormulaParser;
import com.calvitra.shredformula.parser.FormulaSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Checks a formula and reports the first problem it finds: syntax, unknown or unusable columns,
 * self-reference, loops, and the size limits, in that order.
 */
public final class FormulaChecker {

    private final String targetRef;
    private final List<FormulaColumn> columns;
    /**
     * Keyed by ref in column order; when refs repeat, putIfAbsent keeps the first column, so both
     * lookups and display names use that one.
     */
    private final Map<String, FormulaColumn> columnsByRef = new LinkedHashMap<>();
    /**
     * Not final because loopFault fills it in when the caller passed no graph.
     */
    private FormulaDependencyGraph graph;

    private FormulaChecker(String targetRef, List<FormulaColumn> columns,
                           FormulaDependencyGraph graph) {
        this.targetRef = targetRef;
        // A null column list is treated as empty, so every reference then fails as UNKNOWN_COLUMN.
        this.columns = columns == null ? List.of() : columns;
        this.columns.forEach(column -> columnsByRef.putIfAbsent(column.ref(), column));
        this.graph = graph;
    }

    /**
     * Checks a formula against the given columns, building the dependency map it needs.
     *
     * @param formula   the formula text
     * @param targetRef the column being edited
     * @param columns   the columns the formula may refer to
     */
    public static FormulaCheckOutcome check(String formula, String targetRef,
                                            List<FormulaColumn> columns) {
        return new FormulaChecker(targetRef, columns, null).run(formula);
    }

    /**
     * Checks a formula against a dependency map already built — use this when checking many
     * formulas in an edit session, so the map is built once.
     */
    public static FormulaCheckOutcome check(String formula, String targetRef,
                                            List<FormulaColumn> columns,
                                            FormulaDependencyGraph graph) {
        return new FormulaChecker(targetRef, columns, graph).run(formula);
    }

    private FormulaCheckOutcome run(String formula) {
        FormulaNode tree;
        try {
            tree = FormulaParser.parse(FormulaLexer.tokenize(formula));
        } catch (FormulaSyntaxException e) {
            // No tree exists at this point, so the outcome carries a null tree.
            return FormulaCheckOutcome.failed(null, syntaxFault(e));
        }
        List<FormulaNode> nodesInReadingOrder = new ArrayList<>();
        // Pre-order walk: each node comes before its children and left operands before right ones,
        // so leaves appear in typed order and the fault reported is the leftmost one.
        collect(tree, nodesInReadingOrder);

        // Optional.or runs its supplier only when the result so far is empty, so later checks run
        // only if earlier ones found nothing. For example, the loop check, and any graph building,
        // runs only once every reference is a known Number column.
        Optional<FormulaFault> fault = nameFault(nodesInReadingOrder)
                .or(() -> selfReferenceFault(nodesInReadingOrder))
                .or(() -> loopFault(nodesInReadingOrder))
                .or(() -> limitFault(tree));
        return fault.map(found -> FormulaCheckOutcome.failed(tree, found))
                .orElseGet(() -> FormulaCheckOutcome.passed(tree));
    }

    private FormulaFault syntaxFault(FormulaSyntaxException e) {
        if (e.getArgument() == null) {
            return FormulaFault.of(e.getCode());
        }
        // When the parser's argument is a column ref it is replaced by the column's display name,
        // falling back to the raw ref if no column has it.
        String argument = e.isArgumentIsColumnRef() ? nameOf(e.getArgument()) : e.getArgument();
        return FormulaFault.of(e.getCode(), argument);
    }

    /** A name typed instead of picked, and any reference that isn't a usable Number column. */
    private Optional<FormulaFault> nameFault(List<FormulaNode> nodes) {
        for (FormulaNode node : nodes) {
            // A bare name always fails here, even one that matches a column's name, because only
            // picked references are looked up.
            if (node instanceof NameNode name) {
                return Optional.of(FormulaFault.of(FormulaErrorCode.UNKNOWN_COLUMN, name.name()));
            }
            if (node instanceof ColumnRefNode ref) {
                Optional<FormulaFault> fault = referenceFault(ref);
                if (fault.isPresent()) {
                    return fault;
                }
            }
        }
        return Optional.empty();
    }

    private Optional<FormulaFault> referenceFault(ColumnRefNode ref) {
        FormulaColumn column = columnsByRef.get(ref.ref());
        if (column == null) {
            return Optional.of(FormulaFault.of(FormulaErrorCode.UNKNOWN_COLUMN, ref.ref()));
        }
        // The column exists but isNumeric is false; the message shows its display name rather than
        // the ref.
        if (!column.isNumeric()) {
            return Optional.of(FormulaFault.of(FormulaErrorCode.WRONG_COLUMN_TYPE, column.name()));
        }
        return Optional.empty();
    }

    private Optional<FormulaFault> selfReferenceFault(List<FormulaNode> nodes) {
        // Matches on refs, not names, so another column that shares the target's display name does
        // not trigger this.
        boolean usesItself = nodes.stream()
                .anyMatch(node -> node instanceof ColumnRefNode ref && ref.ref().equals(targetRef));
        return usesItself
                ? Optional.of(FormulaFault.of(FormulaErrorCode.SELF_REFERENCE, nameOf(targetRef)))
                : Optional.empty();
    }

    /** A reference that reaches back to this column, round a ring of formulas. */
    private Optional<FormulaFault> loopFault(List<FormulaNode> nodes) {
        // Duplicates and reading order are kept; every ref the new formula uses goes to the graph.
        List<String> usedRefs = nodes.stream()
                .filter(ColumnRefNode.class::isInstance)
                .map(node -> ((ColumnRefNode) node).ref())
                .toList();
        // Build the graph from the columns only when none was given.
        if (graph == null) {
            graph = FormulaDependencyGraph.of(columns);
        }
        // The graph is asked about the target as if it already held the new formula. A found ref
        // becomes the first name in the LOOP message and the target the second.
        return graph.withFormula(targetRef, usedRefs).findLoop(targetRef)
                .map(loopRef -> FormulaFault.of(FormulaErrorCode.LOOP,
                        nameOf(loopRef), nameOf(targetRef)));
    }

    private static Optional<FormulaFault> limitFault(FormulaNode tree) {
        // The limits are exclusive: depth 10 passes and 11 fails, and a function with 50 values
        // passes while one with 51 fails.
        boolean tooComplex = depthOf(tree) > FormulaLimits.MAX_NESTING_DEPTH
                || hasTooManyValues(tree);
        return tooComplex ? Optional.of(FormulaFault.of(FormulaErrorCode.TOO_COMPLEX))
                          : Optional.empty();
    }

    /**
     * Calls and groups each add one level and binary operators add none. So SUM((a+b)) has depth
     * 2, a+b has depth 0, and a call with no values counts as 1.
     */
    private static int depthOf(FormulaNode node) {
        if (node instanceof CallNode call) {
            return 1 + call.values().stream().mapToInt(FormulaChecker::depthOf).max().orElse(0);
        }
        if (node instanceof GroupNode group) {
            return 1 + depthOf(group.inner());
        }
        if (node instanceof BinaryNode binary) {
            return Math.max(depthOf(binary.left()), depthOf(binary.right()));
        }
        return 0;
    }

    /**
     * Every call in the tree is checked, not just the outermost, so one oversized call nested
     * anywhere makes the whole formula too complex.
     */
    private static boolean hasTooManyValues(FormulaNode node) {
        if (node instanceof CallNode call) {
            return call.values().size() > FormulaLimits.MAX_VALUES_PER_FUNCTION
                    || call.values().stream().anyMatch(FormulaChecker::hasTooManyValues);
        }
        if (node instanceof GroupNode group) {
            return hasTooManyValues(group.inner());
        }
        if (node instanceof BinaryNode binary) {
            return hasTooManyValues(binary.left()) || hasTooManyValues(binary.right());
        }
        return false;
    }

    private static void collect(FormulaNode node, List<FormulaNode> into) {
        into.add(node);
        if (node instanceof CallNode call) {
            call.values().forEach(value -> collect(value, into));
        } else if (node instanceof GroupNode group) {
            collect(group.inner(), into);
        } else if (node instanceof BinaryNode binary) {
            collect(binary.left(), into);
            collect(binary.right(), into);
        }
    }

    private String nameOf(String ref) {
        FormulaColumn column = columnsByRef.get(ref);
        // An unknown ref is shown as the raw ref, so the message still has something to name.
        return column == null ? ref : column.name();
    }
}
