/*
 * Builds and caches a workbook's fixed cell styles, fonts and data formats, keyed by the enums in
 * ExcelStylesEnum. It also holds per-colour hit styles that are added on request. The constructor
 * fills the fixed maps at once through ExcelStyleGenerator. Colour styles exist only after
 * generateCustomStyle has run for that colour string.
 */
package com.calvitra.report.excel.style;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;

public class ExcelStyle {

    /**
     * After construction this map holds an entry for every Cell constant, and the font and format
     * maps below do the same for theirs.
     */
    private final Map<ExcelStylesEnum.Cell, XSSFCellStyle> cellStyles;
    private final Map<ExcelStylesEnum.Font, XSSFFont> fontStyles;
    private final Map<String, XSSFFont> customHitFontStyles;
    private final Map<String, XSSFFont> customHitFontBoldStyles;
    private final Map<String, XSSFCellStyle> customHitCellStyles;
    private final Map<ExcelStylesEnum.DataFormat, Short> dataFormats;
    private final ExcelStyleGenerator excelStyleGenerator;

    public ExcelStyle(Workbook workbook) {
        excelStyleGenerator = new ExcelStyleGenerator(workbook);
        cellStyles = new EnumMap<>(ExcelStylesEnum.Cell.class);
        fontStyles = new EnumMap<>(ExcelStylesEnum.Font.class);
        dataFormats = new EnumMap<>(ExcelStylesEnum.DataFormat.class);
        customHitFontStyles = new HashMap<>();
        customHitFontBoldStyles = new HashMap<>();
        customHitCellStyles = new HashMap<>();
        generateStyle();
    }

    /**
     * The order matters: data formats first, then fonts, then cell styles, because each cell style
     * is built from the two finished maps. Calling this again replaces every entry.
     */
    public void generateStyle() {
        for (ExcelStylesEnum.DataFormat dataFormat : ExcelStylesEnum.DataFormat.values()) {
            dataFormats.put(dataFormat, excelStyleGenerator.generateDataFormats(dataFormat));
        }

        for (ExcelStylesEnum.Font font : ExcelStylesEnum.Font.values()) {
            fontStyles.put(font, excelStyleGenerator.generateFontStyle(font));
        }

        for (ExcelStylesEnum.Cell cell : ExcelStylesEnum.Cell.values()) {
            cellStyles.put(cell, excelStyleGenerator.generateCellStyle(cell, fontStyles, dataFormats));
        }
    }

    /**
     * The key is the exact colour string. Registering the same colour again replaces its three
     * entries, and the getters below return null for a colour never registered.
     */
    public void generateCustomStyle(String hitColour) {
        XSSFFont hitFontWithColour = excelStyleGenerator.generateHitFontStyle(hitColour);
        XSSFFont boldHitFontWithColour = excelStyleGenerator.generateBoldHitFontStyle(hitColour);
        XSSFCellStyle hitCellWithColour = excelStyleGenerator.generateHitCellStyle(hitColour);

        customHitFontStyles.put(hitColour, hitFontWithColour);
        customHitFontBoldStyles.put(hitColour, boldHitFontWithColour);
        customHitCellStyles.put(hitColour, hitCellWithColour);
    }

    public XSSFCellStyle getCellStyle(ExcelStylesEnum.Cell cell) {
        return cellStyles.get(cell);
    }

    /**
     * Nothing is cached here; every call asks the generator for a new style built from the named
     * cell style and the pattern.
     */
    public XSSFCellStyle getNumberCellStyle(ExcelStylesEnum.Cell cell, String pattern) {
        return excelStyleGenerator.generateNumberCellStyle(getCellStyle(cell), pattern);
    }

    public XSSFCellStyle getCustomHitCellStyles(String hitColour) {
        return customHitCellStyles.get(hitColour);
    }

    public XSSFFont getFontStyle(ExcelStylesEnum.Font font) {
        return fontStyles.get(font);
    }

    public XSSFFont getFontCustomHitStyle(String hitColour) {
        return customHitFontStyles.get(hitColour);
    }

    public XSSFFont getFontCustomHitStyleBold(String hitColour) {
        return customHitFontBoldStyles.get(hitColour);
    }
}
