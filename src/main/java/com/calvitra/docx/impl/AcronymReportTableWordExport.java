/*
 * Turns a list of acronym rows into a landscape DOCX, saves it under a reports directory and
 * returns a relative download URL. export runs a fixed sequence: create the package, switch its
 * section to landscape, read the writable width, write three header paragraphs, then add one or
 * more tables of at most ROWS_PER_TABLE rows. Each table gets a title row and one data row per
 * acronym, with cells coloured by status. The first-occurrence cell turns the HTML paragraph into
 * plain and highlighted runs. Status colours are computed once at class load, and the only
 * instance state is the Clock behind the date line.
 */
package com.calvitra.docx.impl;

import com.google.common.collect.Lists;
import com.calvitra.acronym.AcronymTableRow;
import com.calvitra.acronym.dto.AcronymCriticality;
import com.calvitra.docx.exception.WordReportException;
import com.calvitra.utils.DisplayDateFormats;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.docx4j.model.table.TblFactory;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

/**
 * Exports acronym table rows to a landscape DOCX report table document.
 */
@Component
public class AcronymReportTableWordExport {

    /**
     * Column order here fixes the order of cells built by cellParagraphs. Its size (7) sets the
     * table's column count and must match COLUMN_WIDTH_PERCENTAGES and the seven paragraphs per
     * row.
     */
    static final List<String> COLUMN_TITLES =
            List.of("Acronym", "Definition", "Status", "Location", "First Occurrence", "Count", "Review");
    static final String NO_MATCHING_ACRONYMS = "No acronyms matched the filters.";

    /**
     * One fraction per column in COLUMN_TITLES order. They sum to 1.00, and First Occurrence takes
     * the widest share (0.36).
     */
    private static final Double[] COLUMN_WIDTH_PERCENTAGES = {
            0.10d, 0.17d, 0.11d, 0.12d, 0.36d, 0.05d, 0.09d
    };
    private static final String TITLE_COLOR = "ffffff";
    private static final String TITLE_BACKGROUND_COLOR = "0464c4";
    /**
     * Rows beyond this count start a new table, so 1,250 rows become tables of 600, 600 and 50.
     */
    static final int ROWS_PER_TABLE = 600;
    private static final String REPORT_NAME_SUFFIX = " Acronym Report";
    /**
     * Colour for any status missing from STATUS_COLORS, including OK, INCONSISTENT and a null
     * status. It is computed with the other colours when the class is initialised.
     */
    private static final String DEFINED_COLOR = hexColor(AcronymStates.OK, HSSFColor.HSSFColorPredefined.BLACK);
    /**
     * Keyed by the display status text rather than the enum, so lookups compare the row's status
     * string with getStatus values.
     */
    private static final Map<String, String> STATUS_COLORS = Map.of(
            AcronymStates.UNDEFINED.getStatus(), hexColor(AcronymStates.UNDEFINED, HSSFColor.HSSFColorPredefined.RED),
            AcronymStates.NOT_BEFORE.getStatus(), hexColor(AcronymStates.NOT_BEFORE, HSSFColor.HSSFColorPredefined.BROWN),
            AcronymStates.REPEATED.getStatus(), hexColor(AcronymStates.REPEATED, HSSFColor.HSSFColorPredefined.BROWN),
            AcronymStates.CONFLICTED.getStatus(), hexColor(AcronymStates.CONFLICTED, HSSFColor.HSSFColorPredefined.RED));

    /**
     * Only source of the date on the Generated line; injecting a fixed Clock makes that line
     * repeatable.
     */
    private final Clock clock;

    public AcronymReportTableWordExport() {
        this(Clock.systemDefaultZone());
    }

    AcronymReportTableWordExport(Clock clock) {
        this.clock = clock;
    }

    /**
     * Returns a relative URL rather than the file. For example, documentName "Plan" gives
     * downloadFilename "Plan Acronym Report.docx", encoded as Plan+Acronym+Report.docx, while
     * filename is the generated temp file's name.
     */
    public String export(String documentName, String generatedBy, List<AcronymTableRow> rows, String reportsPath)
            throws WordReportException {

        WordprocessingMLPackage document = createPackage();
        MainDocumentPart mainDocumentPart = document.getMainDocumentPart();

        setLandscape(mainDocumentPart);

        // Read after setLandscape so the width comes from the section as that call left it.
        // buildTable divides this width among the columns.
        int writableWidthTwips = document.getDocumentModel()
                .getSections()
                .get(0)
                .getPageDimensions()
                .getWritableWidthTwips();

        addHeader(mainDocumentPart, documentName, generatedBy);
        addTables(mainDocumentPart, rows, writableWidthTwips);

        // The file is written only after all content has been added, and any failure surfaces as
        // WordReportException.
        File reportFile = save(document, reportsPath);
        String downloadFilename = documentName + REPORT_NAME_SUFFIX + ".docx";
        return "/report?filename=" + reportFile.getName() + "&downloadFilename="
                + URLEncoder.encode(downloadFilename, StandardCharsets.UTF_8);
    }

    private WordprocessingMLPackage createPackage() throws WordReportException {
        try {
            return WordprocessingMLPackage.createPackage();
        } catch (InvalidFormatException e) {
            throw new WordReportException("Cannot create acronym report table document", e);
        }
    }

    private void setLandscape(MainDocumentPart mainDocumentPart) throws WordReportException {
        try {
            AcronymDocUtils.setLandscape(mainDocumentPart.getContents().getBody().getSectPr());
        } catch (Docx4JException e) {
            throw new WordReportException("Cannot get contents from acronym report table document", e);
        }
    }

    private void addHeader(MainDocumentPart mainDocumentPart, String documentName, String generatedBy) {
        mainDocumentPart.addParagraphOfText("CalviTra Acronym Report for " + documentName);
        // LocalDate.now(clock) takes both the instant and the zone from the injected clock.
        mainDocumentPart.addParagraphOfText("Generated: " + LocalDate.now(clock).format(DisplayDateFormats.DATE));
        mainDocumentPart.addParagraphOfText("Generated by: " + generatedBy);
    }

    private void addTables(MainDocumentPart mainDocumentPart, List<AcronymTableRow> rows, int writableWidthTwips) {
        // An empty list still yields a title-only table, because buildTable always adds one row,
        // followed by the no-match message.
        if (rows.isEmpty()) {
            mainDocumentPart.addObject(buildTable(rows, writableWidthTwips));
            mainDocumentPart.addParagraphOfText(NO_MATCHING_ACRONYMS);
            return;
        }

        // Lists.partition gives consecutive views of at most 600 rows. The warning is added once,
        // before the first table, and only when more than one table results.
        List<List<AcronymTableRow>> tableRows = Lists.partition(rows, ROWS_PER_TABLE);
        if (tableRows.size() > 1) {
            mainDocumentPart.addObject(AcronymDocUtils.splitTablesWarning(ROWS_PER_TABLE, tableRows.size()));
        }

        tableRows.forEach(rowsInTable -> {
            mainDocumentPart.addObject(buildTable(rowsInTable, writableWidthTwips));
            // An empty paragraph after every table keeps consecutive tables apart in the body.
            mainDocumentPart.addParagraphOfText("");
        });
    }

    private Tbl buildTable(List<AcronymTableRow> rows, int writableWidthTwips) {
        // One extra row holds the titles. The starting width is an even split, so 14,000 twips
        // gives 2,000 per column, before changeEachColumnWidth applies the percentages.
        Tbl table = TblFactory.createTable(rows.size() + 1, COLUMN_TITLES.size(), writableWidthTwips / COLUMN_TITLES.size());
        List<Object> tableRows = table.getContent();

        fillHeaderRow((Tr) tableRows.get(0));
        // Data row i goes into table row i + 1 because row 0 holds the titles.
        IntStream.range(0, rows.size())
                .forEach(index -> fillDataRow((Tr) tableRows.get(index + 1), rows.get(index)));

        AcronymDocUtils.changeEachColumnWidth(table, COLUMN_WIDTH_PERCENTAGES);
        return table;
    }

    private void fillHeaderRow(Tr headerRow) {
        IntStream.range(0, COLUMN_TITLES.size()).forEach(index -> {
            Tc cell = (Tc) headerRow.getContent().get(index);
            // Content the factory put in the cell is removed, so the cell holds only the title
            // paragraph.
            cell.getContent().clear();
            cell.getContent().add(AcronymDocUtils.createP(COLUMN_TITLES.get(index), TITLE_COLOR, true));
            AcronymDocUtils.fillCellWithColor(cell, TITLE_BACKGROUND_COLOR);
        });
        AcronymDocUtils.repeatOnEachPage(headerRow);
    }

    private void fillDataRow(Tr tableRow, AcronymTableRow acronym) {
        List<P> paragraphs = cellParagraphs(acronym);
        // Iterates over the paragraphs, so a row fills exactly as many cells as cellParagraphs
        // returns.
        IntStream.range(0, paragraphs.size()).forEach(index -> {
            Tc cell = (Tc) tableRow.getContent().get(index);
            cell.getContent().clear();
            cell.getContent().add(paragraphs.get(index));
        });
    }

    private List<P> cellParagraphs(AcronymTableRow acronym) {
        // A null status becomes "" and, like any status missing from STATUS_COLORS, falls back to
        // DEFINED_COLOR.
        String statusColor = STATUS_COLORS.getOrDefault(Objects.toString(acronym.getStatus(), ""), DEFINED_COLOR);

        // True exactly when the fallback colour was chosen; it decides whether highlights in the
        // first-occurrence cell are bold.
        boolean defined = DEFINED_COLOR.equals(statusColor);

        // Order must follow COLUMN_TITLES. Name, definition and status use the status colour, with
        // only the name bold. A null definition shows "-", and the location is HTML-unescaped, so
        // "R&amp;D" becomes "R&D".
        return List.of(
                AcronymDocUtils.createP(Objects.toString(acronym.getName(), ""), statusColor, true),
                AcronymDocUtils.createP(Objects.requireNonNullElse(acronym.plainDefinition(), "-"), statusColor, false),
                AcronymDocUtils.createP(Objects.toString(acronym.getStatus(), ""), statusColor, false),
                AcronymDocUtils.createP(acronym.getLocation() == null ? "" : HtmlUtils.htmlUnescape(acronym.getLocation())),
                firstOccurrence(acronym.getParagraph(), statusColor, defined),
                AcronymDocUtils.createP(Objects.toString(acronym.getOccurrences(), "")),
                AcronymDocUtils.createP(reviewLabel(acronym.getCriticality())));
    }

    /**
     * First occurrence paragraph with highlighted spans kept as coloured runs, avoiding raw HTML tags in the cell text.
     */
    private P firstOccurrence(String paragraphHtml, String highlightColor, boolean boldHighlights) {
        // With no paragraph the cell gets an empty paragraph instead of parsed runs.
        if (paragraphHtml == null) {
            return AcronymDocUtils.createP("");
        }
        // Only the fragment's top-level nodes become runs. For example, "See <span
        // class="issue">ABC</span> now" gives "See ", a coloured "ABC" and " now". A highlight
        // span nested inside another element is flattened into that element's plain text.
        var parts = Jsoup.parseBodyFragment(paragraphHtml).body().childNodes().stream()
                .map(node -> textRun(node, highlightColor, boldHighlights))
                .toList();
        return AcronymDocUtils.createP(parts);
    }

    private R textRun(Node node, String highlightColor, boolean boldHighlights) {
        // Highlighted spans take the status colour, and their text comes from element.text(),
        // which jsoup whitespace-normalises.
        if (node instanceof Element element && isHighlight(element)) {
            return AcronymDocUtils.createRun(element.text(), highlightColor, boldHighlights);
        }
        return AcronymDocUtils.createRun(plainText(node), null, false);
    }

    private String plainText(Node node) {
        // Text nodes keep their whitespace as parsed, and other elements use wholeText for the
        // same reason. Any other node kind, such as an HTML comment, contributes an empty run.
        if (node instanceof TextNode textNode) {
            return textNode.getWholeText();
        }
        return node instanceof Element element ? element.wholeText() : "";
    }

    private boolean isHighlight(Element element) {
        // All three classes count as highlights alike; the colour always comes from the row's
        // status, never from the class.
        return "span".equals(element.tagName())
                && (element.hasClass("okay") || element.hasClass("warning") || element.hasClass("issue"));
    }

    private String reviewLabel(AcronymCriticality criticality) {
        // UNMARKED and null both leave the Review cell empty. Other values become the constant
        // name lowercased and then capitalised, so a constant named ABC_DEF would read "Abc_def".
        if (criticality == null || criticality == AcronymCriticality.UNMARKED) {
            return "";
        }
        return StringUtils.capitalize(criticality.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Static because it runs during class initialisation to build DEFINED_COLOR and STATUS_COLORS.
     */
    private static String hexColor(AcronymStates state, HSSFColor.HSSFColorPredefined color) {
        return new AcronymStatusStyle(state, color.getColor()).getHexColor();
    }

    private File save(WordprocessingMLPackage document, String reportsPath) throws WordReportException {
        try {
            // createDirectories succeeds when the directory already exists. createTempFile then
            // picks a unique name starting "Word" and ending ".docx", so successive reports do not
            // overwrite each other.
            var reportsDirectory = Files.createDirectories(Path.of(reportsPath)).toFile();
            var reportFile = File.createTempFile("Word", ".docx", reportsDirectory);
            document.save(reportFile);
            return reportFile;
        } catch (IOException | Docx4JException e) {
            throw new WordReportException("Cannot save acronym report table document", e);
        }
    }
}
