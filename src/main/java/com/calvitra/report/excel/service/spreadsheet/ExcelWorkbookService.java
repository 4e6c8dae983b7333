package com.calvitra.report.excel.service.spreadsheet;

import com.calvitra.common.VTStreamingWorkbook;
import com.calvitra.report.excel.model.spreadsheet.sheet.ExcelSheet;
import com.calvitra.report.excel.model.spreadsheet.sheet.ExcelSheetParameters;
import com.calvitra.report.excel.style.ExcelStyle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.poi.ss.util.WorkbookUtil;

/**
 * One report workbook: a streaming workbook with its styles and its sheets by key. Sheets are
 * created or selected, and modifySheet draws on the selected one.
 */
public class ExcelWorkbookService {

    /** Rows kept in memory per sheet; drawing may go back this far. */
    private static final int ROW_ACCESS_WINDOW = 1000;

    /** The workbook, its styles and its sheets by key, in creation order. */
    public static class SpreadSheet {
        private final VTStreamingWorkbook workbook;
        private final ExcelStyle excelStyle;
        private final Map<String, ExcelSheet> excelSheets = new LinkedHashMap<>();

        SpreadSheet() {
            this.workbook = new VTStreamingWorkbook(null, ROW_ACCESS_WINDOW, true, true);
            this.excelStyle = new ExcelStyle(workbook);
        }

        public VTStreamingWorkbook getWorkbook() {
            return workbook;
        }

        public ExcelStyle getExcelStyle() {
            return excelStyle;
        }

        public Map<String, ExcelSheet> getExcelSheets() {
            return excelSheets;
        }
    }

    private final SpreadSheet spreadSheet = new SpreadSheet();
    private final ExcelSheetDrawer drawer = new ExcelSheetDrawer(spreadSheet.getExcelStyle());

    public SpreadSheet getSpreadSheet() {
        return spreadSheet;
    }

    /** A new sheet under the key, with the parameters' tab name made valid and unique; it becomes the selected sheet. */
    public ExcelSheet createExcelSheet(String key, ExcelSheetParameters parameters) {
        String tabName = uniqueTabName(parameters.getTabName() == null ? key : parameters.getTabName());
        ExcelSheet excelSheet = new ExcelSheet(spreadSheet.getWorkbook().createSheet(tabName), parameters);
        spreadSheet.getExcelSheets().put(key, excelSheet);
        drawer.initSheet(excelSheet);
        return excelSheet;
    }

    /** A new sheet keyed by its own tab name, drawn on by the next modifySheet calls. */
    public ExcelSheet createLinkedExcelSheet(ExcelSheetParameters parameters) {
        return createExcelSheet(parameters.getTabName(), parameters);
    }

    public boolean isExcelSheetExists(String key) {
        return spreadSheet.getExcelSheets().containsKey(key);
    }

    public void switchToExcelSheet(String key) {
        drawer.switchExcelSheet(spreadSheet.getExcelSheets().get(key));
    }

    /** Draws on the selected sheet. */
    public void modifySheet(Consumer<ExcelSheetInterface> drawing) {
        drawing.accept(drawer);
    }

    private String uniqueTabName(String wanted) {
        String base = WorkbookUtil.createSafeSheetName(wanted == null || wanted.isBlank() ? "Sheet" : wanted);
        String name = base;
        for (int i = 2; spreadSheet.getWorkbook().getSheet(name) != null; i++) {
            String suffix = " (" + i + ")";
            name = (base.length() + suffix.length() > 31 ? base.substring(0, 31 - suffix.length()) : base) + suffix;
        }
        return name;
    }
}
