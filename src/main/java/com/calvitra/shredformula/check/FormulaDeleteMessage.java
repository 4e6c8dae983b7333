/*
 * Decides whether a set of columns may be deleted and builds the message that blocks it.
 * forDeletion builds a dependency graph from all columns and visits the columns being deleted in
 * table order. For each one it asks the graph which formulas use it, and returns the message for
 * the first column that still has users. When refs repeat, the ref-to-name lookup keeps the first
 * column; a user ref with no column is shown as the raw ref.
 */
package com.calvitra.shredformula.check;

import com.calvitra.shredformula.graph.FormulaDependencyGraph;
import com.calvitra.shredformula.model.FormulaColumn;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Builds the messages shown when a column can't be deleted because a formula still uses it.
 *
 * <p>The rule is that a column can't be deleted while any formula uses it. The message names every
 * formula that uses the column.
 */
public final class FormulaDeleteMessage {

    private static final String ONE_USER =
            "\"%s\" is used by the formula in %s. Change that formula first.";
    private static final String SEVERAL_USERS =
            "\"%s\" is used by the formulas in %s. Change those formulas first.";

    private FormulaDeleteMessage() {
    }

    /**
     * @param columnName   the column being deleted
     * @param formulaNames every formula that uses it, in sentence order — one or more
     */
    public static String of(String columnName, List<String> formulaNames) {
        // Exactly one name picks the singular wording and any other count the plural. An empty
        // list breaks the one-or-more rule, and quotedList's subList call throws on it.
        String template = formulaNames.size() == 1 ? ONE_USER : SEVERAL_USERS;
        return String.format(template, columnName, quotedList(formulaNames));
    }

    /**
     * Decides whether deleting the given columns is allowed, using a dependency graph built from
     * the columns.
     *
     * @param columns  every column in the table
     * @param deleting the refs of the columns being deleted
     * @return a message to show, or empty when nothing blocks the delete
     */
    public static Optional<String> forDeletion(List<FormulaColumn> columns, Set<String> deleting) {
        FormulaDependencyGraph graph = FormulaDependencyGraph.of(columns);
        Map<String, FormulaColumn> byRef = columns.stream()
                .collect(Collectors.toMap(FormulaColumn::ref, Function.identity(), (first, second) -> first));
        return columns.stream()
                .filter(column -> deleting.contains(column.ref()))
                .map(column -> blockedBy(graph, column, deleting, byRef))
                .flatMap(Optional::stream)
                .findFirst();
    }

    private static Optional<String> blockedBy(FormulaDependencyGraph graph, FormulaColumn column,
                                              Set<String> deleting,
                                              Map<String, FormulaColumn> byRef) {
        // The whole deleting set goes to usersOf along with this column's ref; the returned refs
        // keep their order and become display names.
        List<String> users = graph.usersOf(column.ref(), deleting).stream()
                .map(ref -> byRef.containsKey(ref) ? byRef.get(ref).name() : ref)
                .toList();
        return users.isEmpty() ? Optional.empty() : Optional.of(of(column.name(), users));
    }

    /** Joins the names as a readable list: {@code "a" and "b"}, or {@code "a", "b" and "c"}. */
    private static String quotedList(List<String> names) {
        List<String> quoted = names.stream().map(name -> "\"" + name + "\"").toList();
        if (quoted.size() == 1) {
            return quoted.get(0);
        }
        // Commas join all but the last name and "and" comes before the last, with no comma before
        // it: names a, b, c give "a", "b" and "c".
        return String.join(", ", quoted.subList(0, quoted.size() - 1))
                + " and " + quoted.get(quoted.size() - 1);
    }
}
