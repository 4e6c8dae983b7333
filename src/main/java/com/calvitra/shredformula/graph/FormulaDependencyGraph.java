/*
 * Models which columns each formula column uses, as a map from a formula ref to the refs parsed
 * from its expression, and answers questions by walking that map. The static factory builds the
 * map once from the columns, and withFormula copies it with one entry swapped while sharing the
 * column list, so no method changes a graph after it is built. Loop checks and pick targets rely
 * on the reachability walk in reaches, while calculationOrder runs a depth-first post-order visit
 * that throws on a cycle. Refs that are not formulas have no entry, so every walk treats them as
 * leaves.
 */
package com.calvitra.shredformula.graph;

import com.calvitra.shredformula.model.FormulaColumn;
import com.calvitra.shredformula.refs.FormulaRefs;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The "uses" relation between the formula columns of one worksheet: loop
 * detection, loop-free pick targets, deletion checks and calculation order.
 *
 * <p>Built from a worksheet's columns; what-if relationships are replaced in
 * memory through {@link #withFormula} without re-parsing the whole worksheet.
 */
public final class FormulaDependencyGraph {

    /**
     * All columns as given, in order; pickable draws its candidates from here, including numeric
     * columns that have no entry in the map.
     */
    private final List<FormulaColumn> columns;
    /** formula column ref → the column refs its expression uses. Insertion order of formulas kept. */
    private final Map<String, Set<String>> usesByFormula;

    private FormulaDependencyGraph(final List<FormulaColumn> columns,
                                   final Map<String, Set<String>> usesByFormula) {
        this.columns = columns;
        this.usesByFormula = usesByFormula;
    }

    public static FormulaDependencyGraph of(final List<FormulaColumn> columns) {
        // Null becomes an empty graph; copying keeps later changes to the caller's list out of
        // this graph, and List.copyOf also rejects null elements.
        List<FormulaColumn> ordered = columns == null ? List.of() : List.copyOf(columns);
        Map<String, Set<String>> uses = new LinkedHashMap<>();
        // Only formula columns get entries, and every FORMULA column gets one even if its
        // expression uses nothing, which is what makes it count as a formula in visit.
        ordered.stream()
            .filter(FormulaColumn::isFormula)
            .forEach(column -> uses.put(column.ref(), FormulaRefs.refs(column.formula())));
        return new FormulaDependencyGraph(ordered, uses);
    }

    /** This graph with one formula's relationships replaced, as during a what-if check. */
    public FormulaDependencyGraph withFormula(final String formulaRef, final Collection<String> usedRefs) {
        // Copy first so this graph stays unchanged; the what-if entry may add a ref that was not a
        // formula before, and usedRefs keeps its iteration order.
        Map<String, Set<String>> uses = new LinkedHashMap<>(usesByFormula);
        uses.put(formulaRef, new LinkedHashSet<>(usedRefs));
        return new FormulaDependencyGraph(columns, uses);
    }

    /** Some column used by {@code targetRef} that leads back to {@code targetRef}, if any. */
    public Optional<String> findLoop(final String targetRef) {
        // Self-use is skipped; for any other used column, a walk that gets back to targetRef means
        // a loop. Example: A uses B and B uses A gives findLoop(A) = B, while a formula that uses
        // only itself gives empty.
        return usesOf(targetRef).stream()
            .filter(used -> !used.equals(targetRef))
            .filter(used -> reaches(used, targetRef))
            .findFirst();
    }

    /** Formula columns, outside those being deleted, whose expressions use any deleted column. */
    public List<String> usedBy(final Set<String> deleting) {
        // Scans formula entries in insertion order; formulas being deleted are skipped, since
        // their own uses no longer matter. Example: deleting {B} when A uses B and B uses C yields
        // [A].
        return usesByFormula.entrySet().stream()
            .filter(entry -> !deleting.contains(entry.getKey()))
            .filter(entry -> entry.getValue().stream().anyMatch(deleting::contains))
            .map(Map.Entry::getKey)
            .toList();
    }

    /** Formula columns (outside {@code excluded}) whose expressions use {@code ref}. */
    public List<String> usersOf(final String ref, final Set<String> excluded) {
        // Same scan as usedBy but for one ref; only direct users are returned, not formulas that
        // reach ref through other formulas.
        return usesByFormula.entrySet().stream()
            .filter(entry -> !excluded.contains(entry.getKey()))
            .filter(entry -> entry.getValue().contains(ref))
            .map(Map.Entry::getKey)
            .toList();
    }

    /** Numeric columns a formula on {@code targetRef} could use without forming a loop. */
    public List<String> pickable(final String targetRef) {
        // Keeps numeric columns other than the target from which no walk leads back to the target.
        // Example: if B uses A, pickable(A) leaves out B, since A using B would loop; OTHER
        // columns are never offered.
        return columns.stream()
            .filter(FormulaColumn::isNumeric)
            .map(FormulaColumn::ref)
            .filter(ref -> !ref.equals(targetRef))
            .filter(ref -> !reaches(ref, targetRef))
            .toList();
    }

    /**
     * The formula columns in calculation order: every formula after the formulas it
     * uses. Only formula columns are returned. Throws if the graph has a loop.
     */
    public List<String> calculationOrder() {
        List<String> order = new ArrayList<>();
        // done spans the whole run so shared dependencies are emitted once; inProgress holds the
        // current depth-first path so a revisit along it can be spotted.
        Set<String> done = new HashSet<>();
        Set<String> inProgress = new HashSet<>();
        // Starting from each formula in insertion order keeps the output stable among formulas
        // that do not depend on each other.
        usesByFormula.keySet().forEach(formula -> visit(formula, done, inProgress, order));
        return order;
    }

    private void visit(final String formula, final Set<String> done,
                       final Set<String> inProgress, final List<String> order) {
        // Refs with no entry, such as number columns, are skipped, so the result holds only
        // formula refs.
        if (done.contains(formula) || !usesByFormula.containsKey(formula)) {
            return;
        }
        // A formula already on the current path means the walk came back to it; a formula that
        // uses itself directly throws here too.
        if (!inProgress.add(formula)) {
            throw new IllegalStateException("Formula columns form a loop through " + formula);
        }
        // Dependencies are placed first, giving post-order. Example: formulas A uses B, B uses C,
        // inserted in that order, yields [C, B, A].
        usesOf(formula).forEach(used -> visit(used, done, inProgress, order));
        inProgress.remove(formula);
        done.add(formula);
        order.add(formula);
    }

    private boolean reaches(final String from, final String target) {
        // Depth-first walk with an explicit stack; the target check comes before seen, so from
        // equal to target returns true at once.
        Deque<String> pending = new ArrayDeque<>(List.of(from));
        Set<String> seen = new HashSet<>();
        while (!pending.isEmpty()) {
            String current = pending.pop();
            if (current.equals(target)) {
                return true;
            }
            // seen stops revisits, so loops elsewhere in the graph cannot make this walk run
            // forever.
            if (seen.add(current)) {
                pending.addAll(usesOf(current));
            }
        }
        return false;
    }

    private Set<String> usesOf(final String formula) {
        return usesByFormula.getOrDefault(formula, Set.of());
    }
}
