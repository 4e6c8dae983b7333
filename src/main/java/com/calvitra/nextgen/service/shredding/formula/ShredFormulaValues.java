/*
 * Wraps a FormulaRowCalculator built once per template so that many rows can be evaluated with it,
 * turning the domain's integer column ids into the text refs the calculator uses and back again.
 * Callers get an instance through of, may check isEmpty, and then call forRow once per row.
 */
package com.calvitra.nextgen.service.shredding.formula;

import com.fasterxml.jackson.databind.JsonNode;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;
import com.calvitra.shredformula.calc.FormulaResultDto;
import com.calvitra.shredformula.calc.FormulaRowCalculator;
import com.calvitra.shredformula.model.FormulaColumn;
import com.calvitra.shredformula.model.FormulaColumnType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapts the shredding domain to the shared formula calculator. A null
 * template, or one without columns, gets a shared calculator with no
 * columns; otherwise {@link #forRow} works out a row's formula values from
 * its stored values.
 */
public final class ShredFormulaValues {

  /**
   * Shared by every null or column-less template; its calculator has no columns, so isEmpty is
   * true for it.
   */
  private static final ShredFormulaValues NONE = new ShredFormulaValues(
      FormulaRowCalculator.forColumns(List.of()));

  private final FormulaRowCalculator calculator;

  private ShredFormulaValues(FormulaRowCalculator calculator) {
    this.calculator = calculator;
  }

  /**
   * @param template the report template, or {@code null} when the report has
   *     no template
   * @return the shredding binding for {@code template}, or the shared
   *     empty instance for a null template or one without columns
   */
  public static ShredFormulaValues of(ShredReportTemplate template) {
    if (template == null || template.getColumns() == null) {
      return NONE;
    }
    // Builds a new calculator on each call, so callers evaluating many rows should keep the
    // returned instance.
    return new ShredFormulaValues(FormulaRowCalculator.forColumns(columnsOf(template)));
  }

  /**
   * Maps every template column into the shared calculator's form. The whole
   * list is passed, not just {@code formula} columns, so that every column a
   * formula may cite is known. The id is the reference string formulas use.
   *
   * @param template the report template to read
   * @return the columns in template order
   */
  public static List<FormulaColumn> columnsOf(ShredReportTemplate template) {
    // Order follows getColumns. A null column list is not checked here, so callers must pass a
    // template that has columns, as of does.
    return template.getColumns().stream()
        .map(column -> new FormulaColumn(
            String.valueOf(column.getId()),
            column.getName(),
            FormulaColumnType.fromColumnType(column.getType()),
            column.getFormula()))
        .toList();
  }

  /**
   * @return {@code true} when the template has no formula column
   */
  public boolean isEmpty() {
    return !calculator.hasFormulas();
  }

  /**
   * Calculates the formula results of one row from its stored values.
   *
   * @param values the row's stored values keyed by column id, or {@code null}
   * @return the results keyed by column id; empty when there are no formulas
   */
  public Map<Integer, FormulaResultDto> forRow(Map<Integer, JsonNode> values) {
    Map<Integer, FormulaResultDto> byColumnId = new LinkedHashMap<>();
    if (isEmpty()) {
      return byColumnId;
    }
    // The calculator is keyed by the same text refs that columnsOf produces; for example id 7
    // becomes "7".
    Map<String, JsonNode> byRef = new LinkedHashMap<>();
    if (values != null) {
      // A null map still runs the calculator, just with no stored values.
      values.forEach((columnId, value) -> byRef.put(String.valueOf(columnId), value));
    }
    // Refs parse back to integers because every ref came from String.valueOf of an id, so result
    // "7" returns under key 7. Entries keep the calculator's order.
    calculator.calculate(byRef).forEach((ref, result) -> byColumnId.put(Integer.valueOf(ref), result));
    return byColumnId;
  }
}
