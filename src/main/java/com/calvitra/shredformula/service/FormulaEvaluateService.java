/*
 * Evaluates the request's rows against its column definitions. After the size check, the DTOs
 * become FormulaColumn models and one FormulaRowCalculator is built from them. Each row's values
 * are calculated with that calculator, keeping the row's key and order.
 */
package com.calvitra.shredformula.service;

import com.calvitra.shredformula.calc.FormulaRowCalculator;
import com.calvitra.shredformula.dto.FormulaColumnDto;
import com.calvitra.shredformula.dto.FormulaEvaluateRequest;
import com.calvitra.shredformula.dto.FormulaEvaluateResponse;
import com.calvitra.shredformula.dto.FormulaRowResult;
import com.calvitra.shredformula.exception.InvalidFormulaCheckRequestException;
import com.calvitra.shredformula.model.FormulaColumn;
import com.calvitra.shredformula.model.FormulaColumnType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class FormulaEvaluateService {

    public FormulaEvaluateResponse evaluate(FormulaEvaluateRequest request)
            throws InvalidFormulaCheckRequestException {
        // Only the column formulas count toward the limit, since this request carries no formula
        // of its own.
        FormulaRequestSize.requireWithinLimit(request.columns(), null);
        FormulaRowCalculator calculator = FormulaRowCalculator.forColumns(toColumns(request.columns()));
        List<FormulaRowResult> rows = request.rows().stream()
                .map(row -> new FormulaRowResult(row.key(), calculator.calculate(row.values())))
                .toList();
        return new FormulaEvaluateResponse(rows);
    }

    private static List<FormulaColumn> toColumns(List<FormulaColumnDto> dtos)
            throws InvalidFormulaCheckRequestException {
        List<FormulaColumn> columns = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (FormulaColumnDto dto : dtos) {
            // A repeated ref fails the whole request before any row is calculated, the same rule
            // the check service applies.
            if (!seen.add(dto.ref())) {
                throw new InvalidFormulaCheckRequestException("duplicate column ref " + dto.ref());
            }
            columns.add(new FormulaColumn(dto.ref(), dto.name(),
                    FormulaColumnType.fromColumnType(dto.type()), dto.formula()));
        }
        return columns;
    }
}
