/*
 * Validates a formula-check request and builds the response. Request columns become FormulaColumn
 * models keyed by ref, a dependency graph is built over them, and deletion impact is worked out
 * before any formula is checked. A request with no target only asks about deletion. Otherwise the
 * target must be a formula column, and FormulaChecker checks the formula against the graph. The
 * response carries either the fault or the tree rendered with column names, along with the
 * pickable refs.
 */
package com.calvitra.shredformula.service;

import com.calvitra.shredformula.check.FormulaCheckOutcome;
import com.calvitra.shredformula.check.FormulaChecker;
import com.calvitra.shredformula.check.FormulaDeleteMessage;
import com.calvitra.shredformula.dto.FormulaCheckError;
import com.calvitra.shredformula.dto.FormulaCheckRequest;
import com.calvitra.shredformula.dto.FormulaCheckResponse;
import com.calvitra.shredformula.dto.FormulaColumnDto;
import com.calvitra.shredformula.exception.InvalidFormulaCheckRequestException;
import com.calvitra.shredformula.graph.FormulaDependencyGraph;
import com.calvitra.shredformula.model.FormulaColumn;
import com.calvitra.shredformula.model.FormulaColumnType;
import com.calvitra.shredformula.render.FormulaTextRenderer;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class FormulaCheckService {

    public FormulaCheckResponse check(FormulaCheckRequest request) throws InvalidFormulaCheckRequestException {
        // The size limit runs first, so oversized input is refused before any model or graph is
        // built.
        FormulaRequestSize.requireWithinLimit(request.columns(), request.formula());

        Map<String, FormulaColumn> columnsByRef = toColumns(request.columns());
        // The map is a LinkedHashMap, so this list keeps the request's column order.
        List<FormulaColumn> columns = List.copyOf(columnsByRef.values());
        // The set drops repeated refs and keeps them in request order.
        Set<String> deleting = new LinkedHashSet<>(request.deletingOrEmpty());

        if (request.target() == null && deleting.isEmpty()) {
            throw new InvalidFormulaCheckRequestException("target is required unless columns are being deleted");
        }

        FormulaDependencyGraph graph = FormulaDependencyGraph.of(columns);
        // Deletion impact is worked out before the target is checked, so it is in every response,
        // including a deletion-only one. A ref with no matching column is reported as the ref
        // text.
        List<String> usedBy = namesOf(graph.usedBy(deleting), columnsByRef);
        String blockedMessage = FormulaDeleteMessage.forDeletion(columns, deleting).orElse(null);

        if (request.target() == null) {
            return new FormulaCheckResponse(null, null, null, List.of(), usedBy, blockedMessage);
        }
        // Throws when the target names no column or a column that is not a formula, so the checker
        // never sees such a target.
        requireFormulaTarget(request.target(), columnsByRef);

        FormulaCheckOutcome outcome = FormulaChecker.check(request.formula(), request.target(), columns, graph);
        // Pickable refs are returned whether or not the formula is valid.
        List<String> pickable = graph.pickable(request.target());
        if (!outcome.isValid()) {
            FormulaCheckError error = new FormulaCheckError(outcome.fault().code().name(),
                    outcome.fault().message());
            return new FormulaCheckResponse(false, error, null, pickable, usedBy, blockedMessage);
        }
        // The parsed tree rendered back to text, with each reference spelled as its column's name.
        String worksOutAs = FormulaTextRenderer.render(outcome.tree(), ref -> nameOf(ref, columnsByRef));
        return new FormulaCheckResponse(true, null, worksOutAs, pickable, usedBy, blockedMessage);
    }

    private static Map<String, FormulaColumn> toColumns(List<FormulaColumnDto> dtos)
            throws InvalidFormulaCheckRequestException {
        Map<String, FormulaColumn> columnsByRef = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        for (FormulaColumnDto dto : dtos) {
            if (!seen.add(dto.ref())) {
                throw new InvalidFormulaCheckRequestException("duplicate column ref " + dto.ref());
            }
            FormulaColumnType type = FormulaColumnType.fromColumnType(dto.type());
            columnsByRef.put(dto.ref(), new FormulaColumn(dto.ref(), dto.name(), type, dto.formula()));
        }
        return columnsByRef;
    }

    private static void requireFormulaTarget(String target, Map<String, FormulaColumn> columnsByRef)
            throws InvalidFormulaCheckRequestException {
        FormulaColumn column = columnsByRef.get(target);
        if (column == null || !column.isFormula()) {
            throw new InvalidFormulaCheckRequestException("target " + target + " is not a formula column");
        }
    }

    private static List<String> namesOf(List<String> refs, Map<String, FormulaColumn> columnsByRef) {
        return refs.stream().map(ref -> nameOf(ref, columnsByRef)).toList();
    }

    /**
     * Falls back to the ref text when no column has that ref.
     */
    private static String nameOf(String ref, Map<String, FormulaColumn> columnsByRef) {
        FormulaColumn column = columnsByRef.get(ref);
        return column == null ? ref : column.name();
    }
}
