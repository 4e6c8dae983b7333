/*
 * Builds a downloadable Excel acronym report for one document, either by running acronym
 * extraction live or from a saved report's rows. Both entry points follow the same pipeline:
 * create the sheet and column layout, write the title and header block, build shared data-row
 * styles once, add one row per acronym, then write the workbook into the reports folder and return
 * a download URL. The data-row writers choose a colour style per row and bold or colour the
 * acronym and its definition inside the paragraph text. Any exception is logged and turned into a
 * null return.
 */
package com.calvitra.report.excel.impl.acronym;

import com.calvitra.acronym.AcronymExtractor;
import com.calvitra.acronym.AcronymLocator;
import com.calvitra.acronym.AcronymReportCells;
import com.calvitra.acronym.AcronymTableRow;
import com.calvitra.acronym.entity.Acronym;
import com.calvitra.common.ContextManager;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.docx.impl.AcronymStates;
import com.calvitra.entity.Context;
import com.calvitra.nextgen.dto.NextgenAcronymReport;
import com.calvitra.report.TermListManager;
import com.calvitra.report.excel.model.dto.context.ReportContext;
import com.calvitra.report.excel.style.ExcelColor;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.utils.DisplayDateFormats;
import com.calvitra.utils.FileTypeUtils;
import com.calvitra.utils.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jsoup.Jsoup;
import org.springframework.stereotype.Component;

/**
 * Spring component that writes acronym reports with Apache POI; it is stateless apart from the
 * injected repository, so one instance can serve concurrent calls.
 */
@Slf4j
@Component
public class AcronymExcelReport {

    /**
     * Used only to look up the document's display name for the title and download filename.
     */
    private final DocumentRepository documentRepository;

    public AcronymExcelReport(DocumentRepository documentRepository) {
        this.documentRepository = documentRepository;
    }

    /**
     * Returns the download URL, or null on any failure. When inconsistentEnabled is true, the
     * extractor's report list also carries inconsistent-lead acronyms, which show as warnings.
     */
    public String generateAcronymExcelFile(ReportContext reportContext, boolean inconsistentEnabled) {
        try (
                @SuppressWarnings("java:S2095") Workbook wb = new XSSFWorkbook()
        ) {
            TermListManager termListManager = new TermListManager(reportContext.getUserName());
            Context ctx = ContextManager.getContext();
            int workspaceId = reportContext.getWorkspaceId();
            int documentId = reportContext.getDocId();
            String documentName = getDocumentName(workspaceId, documentId);

            Sheet sheet = createAndSetupSheet(wb, documentName);
            int currentRowNum = createTitleAndHeaderRows(wb, sheet, documentName, ctx.getUsername());

            // Throws NumberFormatException if the parameter is missing or not numeric; the catch
            // below turns that into a null return.
            int folderId = Integer.parseInt(reportContext.getParameter("folderId"));
            // The extractor is fetched from the application context on every call instead of being
            // injected, so each report gets whatever instance the context hands out.
            AcronymExtractor extractor = ApplicationContextUtils.getApplicationContext().getBean(AcronymExtractor.class);
            // Extraction has to run before getAcronymsForReport, which reads the results this call
            // leaves in the extractor.
            extractor.extractAcronyms(folderId, documentId, termListManager);
            List<Acronym> acronyms = extractor.getAcronymsForReport(inconsistentEnabled);

            DataRowStyles styles = createDataRowStyles(wb);
            // Data rows start on the row after the header, whose index createTitleAndHeaderRows
            // returned.
            addAcronymDataRowsFromExtraction(sheet, acronyms, extractor, styles, currentRowNum);

            return saveWorkbookAndReturnPath(wb, documentName, reportContext.getReportsPath());
        } catch (Exception e) {
            log.error("Error generating acronym report", e);
            return null;
        }
    }

    /**
     * Rebuilds the same spreadsheet layout from a stored report without re-running extraction. The
     * document name comes from the saved report rather than the repository.
     */
    public String generateAcronymExcelFileFromSavedReport(
            NextgenAcronymReport savedReport,
            String reportsPath
    ) {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            // Only in gov mode, sets the workbook's creator core property; otherwise POI's default
            // is kept.
            if (SystemUtils.isGovMode()) {
                wb.getProperties().getCoreProperties().setCreator("CalviTra GovCloud");
            }

            Context ctx = ContextManager.getContext();
            String documentName = savedReport.getNextgenDocumentName();

            Sheet sheet = createAndSetupSheet(wb, documentName);
            int currentRowNum = createTitleAndHeaderRows(wb, sheet, documentName, ctx.getUsername());

            DataRowStyles styles = createDataRowStyles(wb);
            addAcronymDataRowsFromSavedReport(sheet, savedReport.getAcronymResults().getAcronyms(), styles, currentRowNum);

            return saveWorkbookAndReturnPath(wb, documentName, reportsPath);
        } catch (Exception e) {
            log.error("Error generating acronym report from saved report", e);
            return null;
        }
    }

    /**
     * Widths are in POI units of 1/256 of a character, so 3840 is 15 characters, 6400 is 25 and
     * 17920 is 70.
     */
    private Sheet createAndSetupSheet(Workbook wb, String documentName) {
        Sheet sheet = wb.createSheet("Acronym Report");
        sheet.setColumnWidth(0, 3840);

        sheet.setColumnWidth(1, 6400);

        //narrower third column for pdf documents
        if (FileTypeUtils.isPdfFile(documentName)) {
            // 2048 units is about 8 characters, compared with 20 for other file types.
            sheet.setColumnWidth(2, 2048);
        } else {
            sheet.setColumnWidth(2, 5120);
        }

        sheet.setColumnWidth(3, 10240);

        //the paragraph column is the widest
        sheet.setColumnWidth(4, 17920);

        sheet.setColumnWidth(5, 3840);
        sheet.setColumnWidth(6, 6400);

        try {
            // Any failure here is only logged, so print setup continues.
            sheet.setAutobreaks(true);  //fit to the page width when printed
        } catch (Exception e) {
            log.info("Ignoring error setting auto break/fit to page for excel doc");
        }

        // Width of 1 with height 0 means one page wide and as many pages tall as needed.
        sheet.getPrintSetup().setFitWidth((short) 1);
        sheet.getPrintSetup().setFitHeight((short) 0);

        return sheet;
    }

    /**
     * Writes rows 0 to 5: title, timestamp, "Generated By:", user name, a blank row and the column
     * header. It returns the header row index (5), which the data-row writers increment before
     * creating each row.
     */
    private int createTitleAndHeaderRows(Workbook wb, Sheet sheet, String documentName, String username) {
        XSSFFont titleFont = (XSSFFont) wb.createFont();
        titleFont.setFontHeightInPoints((short) 14);
        titleFont.setFontName("Calibri");

        XSSFFont titleFontBold = (XSSFFont) wb.createFont();
        titleFontBold.setFontHeightInPoints((short) 14);
        titleFontBold.setFontName("Calibri");
        titleFontBold.setBold(true);

        XSSFFont defaultFont = (XSSFFont) wb.createFont();
        defaultFont.setFontName("Calibri");
        CellStyle defaultCellStyle = wb.createCellStyle();
        defaultCellStyle.setFont(defaultFont);

        XSSFFont noteFont = (XSSFFont) wb.createFont();
        noteFont.setFontName("Calibri");
        noteFont.setBold(true);
        CellStyle noteTitleStyle = wb.createCellStyle();
        noteTitleStyle.setFont(noteFont);

        Row r = sheet.createRow(0);
        Cell c = r.createCell(0);
        CellStyle titleCellStyle = wb.createCellStyle();
        titleCellStyle.setFont(titleFont);
        c.setCellStyle(titleCellStyle);

        String reportTitlePreamble = "CalviTra Acronym Report for \"";
        // The rich string gets the bold font only between the preamble and the closing quote, so
        // just the document name is bold. The rest of the title keeps the 14-point regular style
        // from the cell.
        XSSFRichTextString richString = new XSSFRichTextString(reportTitlePreamble + documentName + "\"");
        richString.applyFont(
                reportTitlePreamble.length(),
                reportTitlePreamble.length() + documentName.length(),
                titleFontBold
        );
        c.setCellValue(richString);

        r = sheet.createRow(r.getRowNum() + 1);
        // The timestamp is taken when the report is built, not when the document was analysed.
        createCell(r, 0, "generated " + LocalDateTime.now().format(DisplayDateFormats.DATE_TIME), defaultCellStyle);

        r = sheet.createRow(r.getRowNum() + 1);
        createCell(r, 0, "Generated By:", noteTitleStyle);

        r = sheet.createRow(r.getRowNum() + 1);
        // The leading space indents the user name under its label.
        createCell(r, 0, " " + username, defaultCellStyle);

        r = sheet.createRow(r.getRowNum() + 1);

        XSSFFont headerFont = (XSSFFont) wb.createFont();
        headerFont.setFontName("Calibri");
        headerFont.setBold(true);
        headerFont.setColor(ExcelColor.white);

        XSSFCellStyle rowHeaderCellStyle = (XSSFCellStyle) wb.createCellStyle();
        rowHeaderCellStyle.setFont(headerFont);
        rowHeaderCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        rowHeaderCellStyle.setFillBackgroundColor(ExcelColor.darkBlue);
        rowHeaderCellStyle.setFillForegroundColor(ExcelColor.darkBlue);
        rowHeaderCellStyle.setVerticalAlignment(VerticalAlignment.TOP);

        // Freezes the first six rows (0 to 5), so the title block and header stay visible while
        // scrolling.
        sheet.createFreezePane(0, 6, 0, 6);
        r = sheet.createRow(r.getRowNum() + 1);
        // The range string uses 1-based row numbers. With the header at index 5 it reads "5:6",
        // repeating the blank row and the header on each printed page.
        sheet.setRepeatingRows(CellRangeAddress.valueOf(r.getRowNum() + ":" + (r.getRowNum() + 1)));

        // Six headers fill columns 0 to 5 in order, matching the cell indices the data-row writers
        // use.
        createCells(r, rowHeaderCellStyle, new String[]{
                "Acronym", "Definition", "Status", "Location", "1st Occurrence", "Count"
        });

        return r.getRowNum();
    }

    /**
     * Built once per workbook and shared by every data row, instead of creating fonts and styles
     * per row; workbooks limit how many distinct styles they can hold.
     */
    private DataRowStyles createDataRowStyles(Workbook wb) {
        CellStyle defaultWrapStyle;
        CellStyle grayTextStyle;
        CellStyle errorStyle;
        CellStyle warningStyle;
        XSSFFont grayTextFont;
        XSSFFont boldBlackFont;
        XSSFFont errorFont;
        XSSFFont warningFont;

        XSSFFont defaultFont = (XSSFFont) wb.createFont();
        defaultFont.setFontName("Calibri");
        defaultWrapStyle = wb.createCellStyle();
        defaultWrapStyle.setFont(defaultFont);
        defaultWrapStyle.setWrapText(true);

        grayTextFont = (XSSFFont) wb.createFont();
        grayTextFont.setFontName("Calibri");
        grayTextFont.setColor(ExcelColor.darkGray);

        grayTextStyle = wb.createCellStyle();
        grayTextStyle.setWrapText(true);
        grayTextStyle.setVerticalAlignment(VerticalAlignment.TOP);
        grayTextStyle.setFont(grayTextFont);

        boldBlackFont = (XSSFFont) wb.createFont();
        boldBlackFont.setBold(true);
        boldBlackFont.setColor(ExcelColor.black);
        boldBlackFont.setFontName("Calibri");

        errorFont = (XSSFFont) wb.createFont();
        errorFont.setFontName("Calibri");
        errorFont.setColor(ExcelColor.red);

        errorStyle = wb.createCellStyle();
        errorStyle.setWrapText(true);
        errorStyle.setVerticalAlignment(VerticalAlignment.TOP);
        errorStyle.setFont(errorFont);

        warningFont = (XSSFFont) wb.createFont();
        warningFont.setFontName("Calibri");
        warningFont.setColor(ExcelColor.brown);

        warningStyle = wb.createCellStyle();
        warningStyle.setWrapText(true);
        warningStyle.setVerticalAlignment(VerticalAlignment.TOP);
        warningStyle.setFont(warningFont);

        // The fonts are returned alongside the styles because rich-text highlighting in the
        // paragraph cell needs the font objects themselves.
        return new DataRowStyles(
                defaultWrapStyle, grayTextStyle, errorStyle, warningStyle,
                grayTextFont, boldBlackFont, errorFont, warningFont
        );
    }

    /**
     * Writes rows for live extraction results. The first acronym lands on startRowNum + 1 because
     * the counter is incremented before each createRow.
     */
    private void addAcronymDataRowsFromExtraction(
            Sheet sheet, List<Acronym> acronyms, AcronymExtractor extractor,
            DataRowStyles styles, int startRowNum
    ) {
        int currentRowNum = startRowNum;

        for (Acronym acronym : acronyms) {
            currentRowNum++;
            Row r = sheet.createRow(currentRowNum);

            String status = determineAcronymStatus(acronym);
            // One style is applied to the name, definition and status cells, so the whole left
            // part of a row shares the row's severity colour.
            CellStyle style = determineAcronymStyle(acronym, styles);

            createCell(r, 0, AcronymReportCells.name(acronym), style);
            // An acronym with no definition shows "-" in the definition column.
            createCell(r, 1, acronym.getDefinition() != null ? acronym.getDefinition().getContent() : "-", style);
            createCell(r, 2, status, style);
            createCell(r, 3, acronym.getLocation(), styles.grayTextStyle);

            String paragraph = acronym.getSentence();
            Cell c = createCell(r, 4, styles.grayTextStyle);
            XSSFRichTextString richParagraph = new XSSFRichTextString(paragraph);
            // Gray is applied to the whole paragraph first so the highlight applied after it can
            // override just the matched ranges; reversing the order would leave everything gray.
            richParagraph.applyFont(styles.grayTextFont);

            // Picks the highlight font that matches the row's severity, so the highlighted words
            // take the same colour as the row.
            XSSFFont highlightFont = getHighlightFont(
                    style, styles.defaultWrapStyle, styles.warningStyle,
                    styles.boldBlackFont, styles.warningFont, styles.errorFont
            );

            highlightAcronymInParagraph(richParagraph, paragraph, acronym, highlightFont);
            c.setCellValue(richParagraph);

            // The count is converted to text, so the Count column holds strings, not numbers.
            createCell(r, 5, "" + AcronymReportCells.occurrences(acronym, extractor), styles.defaultWrapStyle);
        }
    }

    /**
     * Same row layout as the extraction path, but every value comes from a stored row. The style
     * is derived by matching the stored status text.
     */
    private void addAcronymDataRowsFromSavedReport(
            Sheet sheet, List<AcronymTableRow> acronymRows,
            DataRowStyles styles, int startRowNum
    ) {
        int currentRowNum = startRowNum;

        for (AcronymTableRow acronymRow : acronymRows) {
            currentRowNum++;
            Row r = sheet.createRow(currentRowNum);

            CellStyle style = determineStyleFromStatus(acronymRow.getStatus(), styles);

            createCell(r, 0, acronymRow.getName(), style);
            // A null plain definition becomes "-", matching the live-extraction output.
            createCell(r, 1, Objects.requireNonNullElse(acronymRow.plainDefinition(), "-"), style);
            createCell(r, 2, acronymRow.getStatus(), style);
            createCell(r, 3, acronymRow.getLocation(), styles.grayTextStyle);

            // The stored paragraph is HTML. Jsoup keeps only the text and decodes one level of
            // entities, and unescapeHtml4 decodes a second, so "&amp;amp;" ends up as "&".
            String paragraph = StringEscapeUtils.unescapeHtml4(Jsoup.parse(acronymRow.getParagraph()).text());
            Cell c = createCell(r, 4, styles.grayTextStyle);
            XSSFRichTextString richParagraph = new XSSFRichTextString(paragraph);
            richParagraph.applyFont(styles.grayTextFont);

            XSSFFont highlightFont = getHighlightFont(
                    style, styles.defaultWrapStyle, styles.warningStyle,
                    styles.boldBlackFont, styles.warningFont, styles.errorFont
            );

            highlightAcronymInSavedParagraph(richParagraph, paragraph, acronymRow, highlightFont);
            c.setCellValue(richParagraph);

            // A missing occurrence count is written as "0".
            createCell(r, 5, acronymRow.getOccurrences() != null ? acronymRow.getOccurrences().toString() : "0", styles.defaultWrapStyle);
        }
    }

    /**
     * The checks run in priority order and the first match wins. For example, an acronym with
     * multiple definitions that is also used before definition reports "Conflicting definitions".
     * A defined acronym with no flags gets a check mark.
     */
    private String determineAcronymStatus(Acronym acronym) {
        if (acronym.isInconsistentLead()) {
            return AcronymStates.INCONSISTENT.getStatus();
        } else if (acronym.hasMultipleDefinitions()) {
            return "Conflicting definitions";
        } else if (acronym.hasRepeatedDefinitions()) {
            return "Repeated definition";
        } else if (acronym.isUsedBeforeDefinition() || (acronym.getDefinedAfterUse() != null && !acronym.hasRepeatedDefinitions())) {
            return "Used before definition";
        } else {
            return acronym.isDefined() ? "✔" : "Not defined";
        }
    }

    /**
     * Uses the same flags as determineAcronymStatus but tests !isDefined earlier. So an undefined
     * acronym flagged as used before definition shows that status text in the red error style,
     * while inconsistent leads are always brown.
     */
    private CellStyle determineAcronymStyle(Acronym acronym, DataRowStyles styles) {
        if (acronym.isInconsistentLead()) {
            return styles.warningStyle;
        } else if (acronym.hasMultipleDefinitions() || !acronym.isDefined()) {
            return styles.errorStyle;
        } else if (acronym.hasRepeatedDefinitions() || acronym.isUsedBeforeDefinition()
                || (acronym.getDefinedAfterUse() != null && !acronym.hasRepeatedDefinitions())) {
            return styles.warningStyle;
        } else {
            return styles.defaultWrapStyle;
        }
    }

    /**
     * Maps stored status strings back to styles. Any unmatched text, including the check mark,
     * gets the default black style.
     */
    private CellStyle determineStyleFromStatus(String status, DataRowStyles styles) {
        if ("Not defined".equals(status) || "Conflicting definitions".equals(status)) {
            return styles.errorStyle;
        } else if ("Used before definition".equals(status) || "Repeated definition".equals(status) || AcronymStates.INCONSISTENT.getStatus().equals(status)) {
            return styles.warningStyle;
        } else {
            return styles.defaultWrapStyle;
        }
    }

    /**
     * Only the first match of the acronym and the first exact match of the definition text are
     * highlighted; later occurrences in the paragraph stay gray.
     */
    private void highlightAcronymInParagraph(
            XSSFRichTextString richParagraph, String paragraph,
            Acronym acronym, XSSFFont highlightFont
    ) {
        int acronymIdx = AcronymLocator.indexIn(paragraph, acronym.getAcronym());
        if (acronymIdx != -1) {
            richParagraph.applyFont(acronymIdx, acronymIdx + acronym.getAcronym().length(), highlightFont);
        }

        // getDefinition() is dereferenced only when isDefined() is true; otherwise the index is
        // forced to -1 and no definition highlight is applied.
        int definitionIdx = acronym.isDefined() ? paragraph.indexOf(acronym.getDefinition().getContent()) : -1;
        if (definitionIdx != -1) {
            richParagraph.applyFont(definitionIdx,
                    definitionIdx + acronym.getDefinition().getContent().length(),
                    highlightFont);
        }
    }

    private void highlightAcronymInSavedParagraph(
            XSSFRichTextString richParagraph, String paragraph,
            AcronymTableRow acronymRow, XSSFFont highlightFont
    ) {
        // Highlights the row's search text rather than the displayed name, and its length sets how
        // far the highlight runs.
        String searchText = acronymRow.savedRowSearchText();
        int acronymIdx = AcronymLocator.indexIn(paragraph, searchText);
        if (acronymIdx != -1) {
            richParagraph.applyFont(acronymIdx, acronymIdx + searchText.length(), highlightFont);
        }

        String definition = acronymRow.plainDefinition();
        // A row with no plain definition skips definition highlighting entirely.
        if (definition != null) {
            int definitionIdx = paragraph.indexOf(definition);
            if (definitionIdx != -1) {
                richParagraph.applyFont(definitionIdx, definitionIdx + definition.length(), highlightFont);
            }
        }
    }

    /**
     * mkdir creates only the last directory level, so the parent of reportsPath must already exist
     * or createTempFile below throws.
     */
    private String saveWorkbookAndReturnPath(Workbook wb, String documentName, String reportsPath) throws IOException {
        if (!new File(reportsPath).exists()) {
            //noinspection ResultOfMethodCallIgnored
            new File(reportsPath).mkdir();
        }

        // createTempFile picks a unique name such as "Excel123.xlsx" in the reports folder, so
        // concurrent reports for the same document don't overwrite each other.
        File reportFile = File.createTempFile("Excel", ".xlsx", new File(reportsPath));
        try (
                OutputStream os = Files.newOutputStream(reportFile.toPath())
        ) {
            wb.write(os);
        }

        // The download name is encoded with URLEncoder, which turns spaces into "+". For a
        // document named "Plan.docx", the result is "Plan.docx+Acronym+Report.xlsx".
        String reportFileName = documentName + " Acronym Report.xlsx";
        return "/report?filename=" + reportFile.getName() + "&downloadFilename=" +
                URLEncoder.encode(reportFileName, StandardCharsets.UTF_8);
    }

    /**
     * On any lookup failure it returns an empty string, so the report is still produced with an
     * empty name in the title and filename.
     */
    private String getDocumentName(int workspaceId, int documentId) {
        String docName = "";
        try {
            docName = documentRepository.getDocument(workspaceId, documentId).getName();
        } catch (Exception e) {
            log.info("Ignoring error getting document name");
        }
        return docName;
    }

    /**
     * Compares style objects by identity, which works because every row uses the shared instances
     * from DataRowStyles. The default style maps to bold black, the warning style to brown, and
     * anything else to red.
     */
    private static XSSFFont getHighlightFont(
            CellStyle style, CellStyle defaultWrapStyle, CellStyle warningStyle,
            XSSFFont boldBlackFont, XSSFFont warningFont, XSSFFont errorFont
    ) {
        if (style == defaultWrapStyle) {
            return boldBlackFont;
        } else {
            return style == warningStyle ? warningFont : errorFont;
        }
    }

    /**
     * Creates a styled cell with no value, for callers that set a rich-text value afterwards.
     */
    private Cell createCell(Row r, int index, CellStyle style) {
        Cell c = r.createCell(index);
        c.setCellStyle(style);
        return c;
    }

    private void createCell(Row r, int index, String value, CellStyle style) {
        Cell c = r.createCell(index);
        c.setCellValue(value);
        c.setCellStyle(style);
    }

    /**
     * Writes values into consecutive columns starting at index 0, all with one style.
     */
    private void createCells(Row r, CellStyle style, String[] values) {
        int i = 0;
        for (String value : values) {
            createCell(r, i, value, style);
            i++;
        }
    }

    /**
     * Holds the shared styles and the fonts that rich-text highlighting needs, so they are created
     * once per workbook.
     */
    private record DataRowStyles(
            CellStyle defaultWrapStyle, CellStyle grayTextStyle, CellStyle errorStyle, CellStyle warningStyle,
            XSSFFont grayTextFont, XSSFFont boldBlackFont, XSSFFont errorFont, XSSFFont warningFont
    ) {}
}
