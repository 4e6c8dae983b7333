/*
 * Decides which formula columns of a template copy should show whole values without decimals, and
 * writes that choice into an XSSF sheet as conditional formats. forCopy walks the copy's ordered
 * columns and keeps formula columns that have a whole-number pattern and no outer fixed rounding.
 * Each kept column becomes a Rule holding its sheet column. write then gives each rule a formula
 * condition over the whole column, plus a differential style that carries only the number format.
 * Rules hold absolute sheet columns, so they must be computed with the firstTemplateColumn at
 * which the copy's columns actually start.
 */
package com.calvitra.nextgen.service.shredding.export;

import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;
import com.calvitra.report.excel.service.spreadsheet.ExcelSheetInterface;
import com.calvitra.shredformula.ast.FormulaNode;
import com.calvitra.shredformula.excel.FormulaExcelTranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.ConditionalFormattingRule;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetConditionalFormatting;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTConditionalFormatting;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTNumFmt;

/**
 * Adds conditional formats to formula columns so that a cell holding a whole
 * value is shown with the column's whole-number pattern instead of with
 * decimal places.
 */
public final class ShredTemplateExcelWholeNumbers {

  /**
   * Column type that alone can get a rule; it is compared with equals, so a null type never
   * matches.
   */
  private static final String FORMULA = "formula";

  /**
   * Appended to the cell reference for percent columns, so the test checks the value as shown; for
   * example 0.25 is tested as 25.
   */
  private static final String PERCENT_SCALE = "*100";

  /**
   * Argument 1 is the cell and argument 2 the optional scale; each is used twice, so one reference
   * fills all four places.
   */
  private static final String WHOLE_VALUE_TEST = "ROUND(%1$s%2$s,2)=ROUND(%1$s%2$s,0)";

  /**
   * One column resolved against the template it is written for.
   *
   * @param column the column index on the export sheet
   * @param wholeNumberPattern the number format pattern to show the cell with
   *     while it holds a whole number
   * @param percent whether the column shows its value times 100
   */
  public record Rule(int column, String wholeNumberPattern, boolean percent) {
  }

  private ShredTemplateExcelWholeNumbers() {

  }

  /**
   * Works out which columns of a template copy get a whole-number rule. Each
   * rule applies to its whole sheet column.
   */
  public static List<Rule> forCopy(ShredReportTemplate copy, String currencySymbol,
      int firstTemplateColumn) {
    // Builds the trees itself and delegates, so both overloads share one selection rule.
    return forCopy(copy, currencySymbol, firstTemplateColumn,
        ShredTemplateExcelColumns.formulaTreesOf(copy));
  }

  /**
   * As {@link #forCopy(ShredReportTemplate, String, int)} but takes the
   * formula trees, keyed by column id, instead of building them. A column
   * without a tree is treated as having no outer rounding.
   */
  public static List<Rule> forCopy(ShredReportTemplate copy, String currencySymbol,
      int firstTemplateColumn, Map<String, FormulaNode> formulaTrees) {
    if (copy == null) {
      return List.of();
    }
    List<ShredReportTemplate.Column> ordered = ShredTemplateExcelColumns.ordered(copy);
    List<Rule> rules = new ArrayList<>();
    // The list position, not the column id, gives the sheet column: with firstTemplateColumn 3,
    // the third column (index 2) lands on sheet column 5, letter F.
    for (int index = 0; index < ordered.size(); index++) {
      ShredReportTemplate.Column column = ordered.get(index);
      String wholeNumberPattern = ShredNumberFormat.formulaWholeNumberPattern(column,
          currencySymbol);
      // All three conditions must hold; a null pattern means the column has no whole-number form
      // to switch to. The tree map is keyed by the id as text, hence String.valueOf, and
      // formulaTrees must not be null.
      if (FORMULA.equals(column.getType()) && wholeNumberPattern != null
          && showsUpToTwoPlaces(formulaTrees.get(String.valueOf(column.getId())))) {
        rules.add(new Rule(firstTemplateColumn + index, wholeNumberPattern,
            ShredNumberFormat.showsAsPercent(column)));
      }
    }
    return rules;
  }

  /**
   * Adds the conditional-format rules to the sheet the writer is building.
   */
  public static void write(ExcelSheetInterface sheet, List<Rule> rules) {
    if (rules.isEmpty()) {
      return;
    }
    // The sheet is reached through the writer's current row, so a row must already have been
    // started; an empty rule list returns above without touching it.
    XSSFSheet xssfSheet = xssfSheetOf(sheet.getCurrentRow().getSheet());
    rules.forEach(rule -> addRule(xssfSheet, rule));
  }

  /**
   * A column qualifies unless its formula's outermost call rounds to a fixed
   * number of places. A missing tree qualifies.
   */
  private static boolean showsUpToTwoPlaces(FormulaNode tree) {
    // A null from topLevelRoundPlaces is read as no outer rounding; a column that rounds to fixed
    // places keeps its own decimals.
    return tree == null || FormulaExcelTranslator.topLevelRoundPlaces(tree) == null;
  }

  /**
   * Excel test that holds while the value, scaled by 100 for percent columns,
   * rounded to two places equals the value rounded to a whole number. The
   * reference is to the first row and is relative, so it follows each row.
   */
  static String wholeValueTest(Rule rule) {
    // Column index 2 gives C1, and with percent the test reads ROUND(C1*100,2)=ROUND(C1*100,0).
    // For 3.004 both sides are 3, so it holds; for 3.5 it compares 3.5 with 4 and fails.
    String firstCell = CellReference.convertNumToColString(rule.column()) + "1";
    return WHOLE_VALUE_TEST.formatted(firstCell, rule.percent() ? PERCENT_SCALE : "");
  }

  private static void addRule(XSSFSheet sheet, Rule rule) {
    SheetConditionalFormatting formatting = sheet.getSheetConditionalFormatting();
    ConditionalFormattingRule conditionalRule = formatting
        .createConditionalFormattingRule(wholeValueTest(rule));

    // The rule covers every row of the column.
    CellRangeAddress wholeColumn = new CellRangeAddress(0,
        SpreadsheetVersion.EXCEL2007.getLastRowIndex(), rule.column(), rule.column());
    // POI returns the index of the new conditional-formatting block, which is used next to reach
    // its XML.
    int added = formatting.addConditionalFormatting(new CellRangeAddress[] { wholeColumn },
        conditionalRule);

    // The rule's differential format carries only the number format.
    CTConditionalFormatting ctFormatting = sheet.getCTWorksheet()
        .getConditionalFormattingArray(added);
    // Index 0 because the block was created with this single rule.
    ctFormatting.getCfRuleArray(0).setDxfId(numberFormatDxf(sheet.getWorkbook(), rule.wholeNumberPattern()));
  }

  // Registers a differential format holding only the given number format and
  // returns its index.
  private static long numberFormatDxf(XSSFWorkbook workbook, String pattern) {
    CTDxf dxf = CTDxf.Factory.newInstance();
    CTNumFmt numFmt = dxf.addNewNumFmt();
    numFmt.setNumFmtId(workbook.createDataFormat().getFormat(pattern));
    numFmt.setFormatCode(pattern);
    // putDxf returns the number of formats after adding, so the new format's zero-based index is
    // one less.
    return workbook.getStylesSource().putDxf(dxf) - 1L;
  }

  /**
   * Any sheet that is not an XSSFSheet must come from an SXSSFWorkbook, or the cast below fails.
   */
  private static XSSFSheet xssfSheetOf(Sheet sheet) {
    if (sheet instanceof XSSFSheet xssfSheet) {
      return xssfSheet;
    }
    // A streaming sheet: the rules go on the underlying XSSF sheet of the
    // same name.
    SXSSFWorkbook workbook = (SXSSFWorkbook) sheet.getWorkbook();
    return workbook.getXSSFWorkbook().getSheet(sheet.getSheetName());
  }
}
