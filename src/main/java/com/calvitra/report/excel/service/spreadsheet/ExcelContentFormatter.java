/*
 * Turns the model's cell contents into the plain values and POI rich texts written to a sheet, and
 * turns its cell styles and font choices into POI cell styles and fonts looked up from one
 * ExcelStyle. Each string part goes through a StyledString step that applies a font only when one
 * is set. Multi-part strings are built by appending each part with its own font. Hit-highlight
 * fonts check whether the hit colour equals the default colour string, and if so use a stock font
 * instead of one built for that colour.
 */
package com.calvitra.report.excel.service.spreadsheet;

import com.calvitra.report.excel.model.content.cell.impl.ComplexString;
import com.calvitra.report.excel.model.content.cell.impl.ComplexStyle;
import com.calvitra.report.excel.model.content.cell.impl.NumberFormatStyle;
import com.calvitra.report.excel.model.content.cell.impl.SimpleDate;
import com.calvitra.report.excel.model.content.cell.impl.SimpleInteger;
import com.calvitra.report.excel.model.content.cell.impl.SimpleNumber;
import com.calvitra.report.excel.model.content.cell.impl.SimpleString;
import com.calvitra.report.excel.model.content.cell.impl.SimpleStyle;
import com.calvitra.report.excel.model.content.styled.impl.StyledString;
import com.calvitra.report.excel.style.ExcelStyle;
import com.calvitra.report.excel.style.ExcelStylesEnum;

import java.time.LocalDate;
import java.util.Optional;

import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * Converts cell contents and styles into the values, rich texts, fonts and cell styles of an Excel sheet.
 */
public class ExcelContentFormatter {

    /**
     * Every cell style and font this formatter hands out comes from lookups on this one instance.
     */
    private final ExcelStyle excelStyle;

    public ExcelContentFormatter(ExcelStyle excelStyle) {
        this.excelStyle = excelStyle;
    }

    public Integer from(SimpleInteger integerContent) {
        return integerContent.getIntegerContent().getValue();
    }

    public Double from(SimpleNumber numberContent) {
        return numberContent.getValue();
    }

    public LocalDate from(SimpleDate dateContent) {
        return dateContent.getValue();
    }

    /**
     * The whole text gets a single font; when the StyledString has no font, the text is returned
     * with no font applied.
     */
    private XSSFRichTextString from(StyledString styledString) {
        XSSFRichTextString richTextString = new XSSFRichTextString(styledString.getValue());
        if (styledString.getFont() != null) {
            richTextString.applyFont(getFontStyle(styledString.getFont(), styledString.getHitColour()));
        }
        return richTextString;
    }

    public XSSFRichTextString from(SimpleString cellContent) {
        return from(cellContent.getStringContent());
    }

    public XSSFRichTextString from(ComplexString stringContentList) {
        // Starts empty and appends parts in list order, so an empty list gives an empty rich text;
        // a part without a font is appended with a null font and carries no formatting of its own.
        XSSFRichTextString richTextString = new XSSFRichTextString("");
        stringContentList
            .getStringContents()
            .forEach(styledString ->
                             richTextString.append(
                                 styledString.getValue(),
                                 styledString.getFont() != null ? getFontStyle(styledString.getFont(), styledString.getHitColour()) : null
                             )
            );
        return richTextString;
    }

    public XSSFCellStyle getCellStyle(SimpleStyle cellStyle) {
        return excelStyle.getCellStyle(cellStyle.getStyledCell().getCell());
    }

    public XSSFCellStyle getCellStyle(NumberFormatStyle cellStyle) {
        return excelStyle.getNumberCellStyle(cellStyle.getStyledCell().getCell(), cellStyle.getPattern());
    }

    public XSSFCellStyle getCellStyle(ComplexStyle cellStyle) {
        return excelStyle.getCustomHitCellStyles(cellStyle.getStyledCell().getHitColour());
    }

    /**
     * Only the two custom hit fonts read hitColour, and they call equals on it, so it must be
     * non-null for them; any other font is a plain lookup by enum value.
     */
    public XSSFFont getFontStyle(ExcelStylesEnum.Font font, String hitColour) {
        if (font == ExcelStylesEnum.Font.CUSTOM_HIT_FONT) {
            boolean isDefaultColour = hitColour.equals("#FCEFC7");
            return isDefaultColour ? excelStyle.getFontStyle(ExcelStylesEnum.Font.DEFAULT_FONT) : excelStyle.getFontCustomHitStyle(hitColour);
        } else if (font == ExcelStylesEnum.Font.CUSTOM_HIT_FONT_BOLD) {
            // The bold variant maps the default colour to HIT_FONT rather than DEFAULT_FONT and
            // sets bold on the returned font; a null custom font is returned as null without the
            // bold step.
            boolean isDefaultColour = hitColour.equals("#FCEFC7");
            XSSFFont hitFont;
            if (isDefaultColour) {
                hitFont = excelStyle.getFontStyle(ExcelStylesEnum.Font.HIT_FONT);
                hitFont.setBold(true);
            } else {
                hitFont = excelStyle.getFontCustomHitStyleBold(hitColour);
                if(hitFont != null) {
                    hitFont.setBold(true);
                }
            }
            return hitFont;
        } else {
            return excelStyle.getFontStyle(font);
        }
    }

    /**
     * Only the first part with a non-null hyperlink counts, and later links in the same string are
     * ignored; with no link the result is null, and createCell then writes plain text.
     */
    public XSSFRichTextString getHyperLinkAddress(ComplexString stringContentList) {
        Optional<StyledString> hyperLinkAddress = stringContentList
            .getStringContents()
            .stream()
            .filter(styledString -> styledString.getHyperlink() != null)
            .findFirst();

        return hyperLinkAddress
            .map(styledString -> new XSSFRichTextString(styledString.getHyperlink()))
            .orElse(null);
    }

}
