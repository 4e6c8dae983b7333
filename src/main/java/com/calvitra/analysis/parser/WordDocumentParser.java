/*
 * Parses Word 97-2003 (.doc) documents with POI HWPF. Paragraph headings come from the paragraph
 * style name (Heading n / Title); paragraphs inside a table are numbered by table, row and cell,
 * a new cell starting after each cell mark.
 */
package com.calvitra.analysis.parser;

import com.calvitra.analysis.parser.exception.DocumentParseException;
import com.calvitra.analysis.parser.model.ParsedDocument;
import com.calvitra.analysis.parser.model.ParsedParagraph;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.model.StyleDescription;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Range;

public class WordDocumentParser implements DocumentParser {

    private static final Set<String> EXTENSIONS = Set.of("doc", "dot");
    private static final Pattern HEADING_STYLE = Pattern.compile("(?i)heading\\s*([1-9])");

    @Override
    public ParsedDocument parse(File file, String filename) {
        List<ParsedParagraph> paragraphs = new ArrayList<>();
        int maxColumns = 0;
        try (InputStream in = new FileInputStream(file); HWPFDocument document = new HWPFDocument(in)) {
            Range range = document.getRange();
            int tableId = -1;
            int rowIndex = 0;
            int cellIndex = 0;
            int cellsInRow = 0;
            boolean inTable = false;
            for (int i = 0; i < range.numParagraphs(); i++) {
                Paragraph p = range.getParagraph(i);
                String raw = p.text();
                if (p.isInTable()) {
                    if (!inTable) {
                        tableId++;
                        rowIndex = 0;
                        cellsInRow = 0;
                        inTable = true;
                    }
                    if (p.isTableRowEnd()) {
                        maxColumns = Math.max(maxColumns, cellsInRow);
                        rowIndex++;
                        cellsInRow = 0;
                        continue;
                    }
                    ParsedParagraph paragraph = ParsedParagraph.builder()
                            .text(clean(raw))
                            .tableId(tableId).tableRowIndex(rowIndex).tableCellIndex(cellIndex)
                            .build();
                    paragraph.setIndex(paragraphs.size() + 1);
                    paragraphs.add(paragraph);
                    if (raw.endsWith("\u0007")) {
                        cellIndex++;
                        cellsInRow++;
                    }
                    continue;
                }
                inTable = false;
                String text = clean(raw);
                int level = headingLevel(document, p);
                ParsedParagraph paragraph = ParsedParagraph.builder()
                        .text(text)
                        .headingLevel(level)
                        .headingTitle(level > 0 ? text.trim() : null)
                        .build();
                paragraph.setIndex(paragraphs.size() + 1);
                paragraphs.add(paragraph);
            }
        } catch (Exception e) {
            throw new DocumentParseException("Failed to parse Word document: " + filename, e);
        }
        return ParsedDocument.builder()
                .paragraphs(paragraphs)
                .paragraphCount(paragraphs.size())
                .maxWordTableColumn(maxColumns)
                .build();
    }

    @Override
    public boolean supports(String extension) {
        return EXTENSIONS.contains(extension.toLowerCase(Locale.ROOT));
    }

    private static String clean(String text) {
        return text.replaceAll("[\\r\\u0007\\u000c]+$", "").replace('\u000b', '\n').replace('\r', '\n');
    }

    private static int headingLevel(HWPFDocument document, Paragraph p) {
        StyleDescription style = document.getStyleSheet().getStyleDescription(p.getStyleIndex());
        String name = style == null ? null : style.getName();
        if (name == null) {
            return 0;
        }
        Matcher matcher = HEADING_STYLE.matcher(name);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        return "title".equalsIgnoreCase(name) ? 1 : 0;
    }
}
