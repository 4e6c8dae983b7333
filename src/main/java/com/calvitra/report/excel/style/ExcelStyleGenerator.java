/*
 * Every generate method creates a new font, format entry or style in the given workbook on each
 * call. generateCellStyle does not create fonts or formats itself: it looks them up in maps the
 * caller has already filled with generateFontStyle and generateDataFormats results, so those must
 * be generated first. All hex colours pass through rgb, so a malformed colour becomes the default
 * hit colour rather than an error. Hit styles and fonts take their colour at run time, and the
 * font colour is chosen for contrast with that fill.
 */
package com.calvitra.report.excel.style;

import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

/**
 * Builds the workbook's fonts, data formats and cell styles from their names: the name tells the
 * colour (RED, GREEN, OLIVE, BLUE...), weight (BOLD, HEADER, TITLE), wrapping (NO_WRAP), alignment
 * (CENTER, RIGHT_ALIGN), fill (HIT, HEADER, DISABLED, IDENTICAL, MODIFIED) and number format
 * (PERCENT, DATE) of a style.
 */
public class ExcelStyleGenerator {

    /**
     * newFont applies this font name and an 11 point size to every font the class creates, and the
     * size rules below then override it.
     */
    private static final String FONT_NAME = "Calibri";
    private static final String HIT_COLOUR = "#FCEFC7";
    private static final String HEADER_COLOUR = "#D9E1F2";
    private static final String DISABLED_COLOUR = "#EDEDED";
    private static final String IDENTICAL_COLOUR = "#E2EFDA";
    private static final String MODIFIED_COLOUR = "#FCE4D6";

    private final Workbook workbook;

    public ExcelStyleGenerator(Workbook workbook) {
        this.workbook = workbook;
    }

    /**
     * POI's getFormat returns the index of a pattern the workbook already knows, and registers the
     * pattern when it is new.
     */
    public Short generateDataFormats(ExcelStylesEnum.DataFormat dataFormat) {
        // The switch expression has no default, so a new DataFormat constant without a case here
        // stops compilation.
        String pattern = switch (dataFormat) {
            case TEXT -> "@";
            case PERCENT -> "0.00%";
            case PAGE -> "0";
            case DATE -> "yyyy-mm-dd";
        };
        return workbook.createDataFormat().getFormat(pattern);
    }

    public XSSFFont generateFontStyle(ExcelStylesEnum.Font font) {
        XSSFFont f = newFont();
        String name = font.name();
        f.setBold(font.isBold());
        f.setItalic(font.isItalic());
        if (font.isUnderlined()) {
            f.setUnderline(XSSFFont.U_SINGLE);
        }
        // Names containing TITLE, the name LOGO, and names containing HEADER_FONT_12 get 14
        // points, and names starting with NOTE get 9. For example, TITLE_FONT_BOLD becomes 14
        // point bold, and DEFAULT_FONT keeps 11.
        if (name.contains("TITLE") || name.equals("LOGO") || name.contains("HEADER_FONT_12")) {
            f.setFontHeightInPoints((short) 14);
        } else if (name.startsWith("NOTE")) {
            f.setFontHeightInPoints((short) 9);
        }
        // A null colour leaves the font in the workbook's default text colour.
        String colour = fontColour(name);
        if (colour != null) {
            f.setColor(colour(colour));
        }
        return f;
    }

    /**
     * The first matching test wins, so the order decides between names with several colour words.
     * For example, COMPARE_MODIFIED_RED_TEXT contains RED and gets the red text colour before any
     * later test is reached.
     */
    private static String fontColour(String name) {
        if (name.contains("RED")) {
            return "#C00000";
        } else if (name.contains("YELLOW")) {
            return "#BF8F00";
        } else if (name.contains("GREEN")) {
            return "#00803C";
        } else if (name.contains("OLIVE")) {
            return "#808000";
        } else if (name.contains("BLUE") || name.contains("LINK")) {
            return "#0563C1";
        } else if (name.contains("GRAY") || name.equals("MACRO_FONT")) {
            return "#808080";
        } else if (name.equals("PASSIVE") || name.equals("PASSIVE_UNDERLINE")) {
            return "#A52A2A";
        } else if (name.startsWith("HIDDEN_VERB")) {
            return "#006600";
        } else if (name.equals("VERY_LONG_SENTENCE")) {
            return "#800080";
        } else if (name.startsWith("LONG_SENTENCE")) {
            return "#006699";
        }
        return null;
    }

    public XSSFCellStyle generateCellStyle(ExcelStylesEnum.Cell cell, Map<ExcelStylesEnum.Font, XSSFFont> fonts,
                                           Map<ExcelStylesEnum.DataFormat, Short> dataFormats) {
        XSSFCellStyle style = (XSSFCellStyle) workbook.createCellStyle();
        String name = cell.name();
        style.setVerticalAlignment(VerticalAlignment.TOP);
        // Every style aligns text to the top, and wraps it unless the name contains NO_WRAP.
        style.setWrapText(!name.contains("NO_WRAP"));
        if (name.contains("CENTER") || name.contains("CENTRE")) {
            style.setAlignment(HorizontalAlignment.CENTER);
        } else if (name.contains("RIGHT_ALIGN")) {
            style.setAlignment(HorizontalAlignment.RIGHT);
        }
        // Only CELL_STYLE and NO_HITS families are indented by one step, and a NO_INDENT in the
        // name cancels it.
        if (!name.contains("NO_INDENT") && (name.startsWith("CELL_STYLE") || name.startsWith("NO_HITS"))) {
            style.setIndention((short) 1);
        }
        // PERCENT may appear anywhere in the name, while DATE must be a prefix. The map must
        // already hold the chosen entry, because a missing one unboxes null into
        // setDataFormat(short) and throws a NullPointerException.
        if (name.contains("PERCENT")) {
            style.setDataFormat(dataFormats.get(ExcelStylesEnum.DataFormat.PERCENT));
        } else if (name.startsWith("DATE")) {
            style.setDataFormat(dataFormats.get(ExcelStylesEnum.DataFormat.DATE));
        }
        // Without a matching fill the cell keeps no background.
        String fill = fill(name);
        if (fill != null) {
            style.setFillForegroundColor(colour(fill));
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        // Only these name families get a thin border on all four sides; every other style is drawn
        // without borders.
        if (name.contains("TABLE_CELL") || name.contains("HEADER") || name.startsWith("CELL_STYLE")
                || name.startsWith("NO_HITS") || name.contains("REF") || name.startsWith("TERM") || name.startsWith("CENTER_ALIGN")
                || name.startsWith("DATE") || name.startsWith("CATEGORY") || name.startsWith("CUSTOM") || name.startsWith("COMPARE_MODIFIED")
                || name.equals("COMPARE_IDENTICAL") || name.equals("CONTENT_CELL")) {
            style.setBorderTop(BorderStyle.THIN);
            style.setBorderBottom(BorderStyle.THIN);
            style.setBorderLeft(BorderStyle.THIN);
            style.setBorderRight(BorderStyle.THIN);
        }
        // font(name) picks the font constant, and the fonts map must contain the font generated
        // for that constant.
        style.setFont(fonts.get(font(name)));
        return style;
    }

    /**
     * The tests run in order, so DISABLED beats every other fill, and a HIT name beats HEADER. For
     * example, a name containing both HEADER and HIT gets HIT_COLOUR. Names starting with NO_HITS,
     * or containing REF_NO_HITS, skip the HIT branch even though they contain HIT. The plain
     * colour names RED, YELLOW and GREEN must match exactly.
     */
    private static String fill(String name) {
        if (name.contains("DISABLED")) {
            return DISABLED_COLOUR;
        } else if (name.contains("HIT") && !name.startsWith("NO_HITS") && !name.contains("REF_NO_HITS")) {
            // Hit names that also contain YELLOW get a paler yellow than the default hit colour.
            return name.contains("YELLOW") ? "#FFF2CC" : HIT_COLOUR;
        } else if (name.startsWith("CELL_STYLE") || name.startsWith("CENTER_ALIGN")) {
            return HIT_COLOUR;
        } else if (name.contains("HEADER") || name.equals("TABLE_CELL_HEADING")) {
            return HEADER_COLOUR;
        } else if (name.contains("IDENTICAL")) {
            return IDENTICAL_COLOUR;
        } else if (name.contains("MODIFIED") || name.contains("COL_DIFF")) {
            return MODIFIED_COLOUR;
        } else if (name.equals("RED")) {
            return "#F4CCCC";
        } else if (name.equals("YELLOW")) {
            return "#FFF2CC";
        } else if (name.equals("GREEN")) {
            return "#D9EAD3";
        }
        return null;
    }

    /**
     * TITLE is tested before BOLD, so TITLE_FONT_BOLD is chosen only for names that contain both
     * words, and BOLD without TITLE falls to HEADER_FONT. Names that match no test use
     * DEFAULT_FONT.
     */
    private static ExcelStylesEnum.Font font(String name) {
        if (name.contains("TITLE")) {
            return name.contains("BOLD") ? ExcelStylesEnum.Font.TITLE_FONT_BOLD : ExcelStylesEnum.Font.TITLE_FONT;
        } else if (name.contains("HEADER") || name.contains("BOLD")) {
            return ExcelStylesEnum.Font.HEADER_FONT;
        } else if (name.startsWith("NOTE")) {
            return ExcelStylesEnum.Font.NOTE_FONT;
        } else if (name.startsWith("MACRO")) {
            return ExcelStylesEnum.Font.MACRO_FONT;
        } else if (name.startsWith("CATEGORY")) {
            return ExcelStylesEnum.Font.CATEGORY_FONT;
        } else if (name.contains("MODIFIED_RED")) {
            return ExcelStylesEnum.Font.COMPARE_MODIFIED_RED_TEXT;
        } else if (name.contains("DISABLED") || name.startsWith("NO_HITS") || name.contains("NO_HITS")) {
            return ExcelStylesEnum.Font.NO_HITS_FONT;
        }
        return ExcelStylesEnum.Font.DEFAULT_FONT;
    }

    /**
     * The text colour is not the hit colour itself but black or white, whichever reads better on
     * it.
     */
    public XSSFFont generateHitFontStyle(String hitColour) {
        XSSFFont font = newFont();
        font.setColor(colour(readableOn(hitColour)));
        return font;
    }

    public XSSFFont generateBoldHitFontStyle(String hitColour) {
        XSSFFont font = generateHitFontStyle(hitColour);
        font.setBold(true);
        return font;
    }

    /** A bordered, wrapped cell filled with the hit colour. */
    public XSSFCellStyle generateHitCellStyle(String hitColour) {
        // Unlike generateCellStyle, this sets no font, so the cell uses the workbook's default
        // font unless the caller adds one.
        XSSFCellStyle style = (XSSFCellStyle) workbook.createCellStyle();
        style.setVerticalAlignment(VerticalAlignment.TOP);
        style.setWrapText(true);
        style.setFillForegroundColor(colour(hitColour));
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        return style;
    }

    /** A copy of the base style showing numbers in the pattern. */
    public XSSFCellStyle generateNumberCellStyle(XSSFCellStyle base, String pattern) {
        // A null base gives a default style with only the number format set. Otherwise
        // cloneStyleFrom copies the base's alignment, borders, fill and font before the format
        // replaces the base's own.
        XSSFCellStyle style = (XSSFCellStyle) workbook.createCellStyle();
        if (base != null) {
            style.cloneStyleFrom(base);
        }
        style.setDataFormat(workbook.createDataFormat().getFormat(pattern));
        return style;
    }

    private XSSFFont newFont() {
        XSSFFont font = (XSSFFont) workbook.createFont();
        font.setFontName(FONT_NAME);
        font.setFontHeightInPoints((short) 11);
        return font;
    }

    /** Dark text on light hit colours, white text on dark ones. */
    private static String readableOn(String hex) {
        // The weights are the usual perceived-brightness weights for red, green and blue, and the
        // threshold is the middle of 0 to 255. For example, HEADER_COLOUR D9E1F2 gives 0.299*217 +
        // 0.587*225 + 0.114*242 ≈ 224.5, so its text is black. A navy 000080 gives 0.114*128 ≈
        // 14.6, so its text is white.
        int[] rgb = rgb(hex);
        double luminance = 0.299 * rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2];
        return luminance < 128 ? "#FFFFFF" : "#000000";
    }

    private static int[] rgb(String hex) {
        // A null colour becomes an empty string, and surrounding spaces and a # are removed before
        // the format check.
        String h = hex == null ? "" : hex.trim().replace("#", "");
        // Anything other than exactly six hex digits, such as a three-digit #FFF, falls back to
        // the same components as HIT_COLOUR.
        if (!h.matches("[0-9a-fA-F]{6}")) {
            return new int[]{0xFC, 0xEF, 0xC7};
        }
        // Each pair of hex digits is one channel from 0 to 255, in red, green, blue order.
        return new int[]{Integer.parseInt(h.substring(0, 2), 16), Integer.parseInt(h.substring(2, 4), 16),
                Integer.parseInt(h.substring(4, 6), 16)};
    }

    private static XSSFColor colour(String hex) {
        int[] rgb = rgb(hex);
        // The byte cast keeps the low eight bits, so channel values from 128 to 255 are stored as
        // negative bytes, which is the form XSSFColor's RGB array uses.
        return new XSSFColor(new byte[]{(byte) rgb[0], (byte) rgb[1], (byte) rgb[2]}, new DefaultIndexedColorMap());
    }
}
