/*
 * Defines how a PDFBox document becomes a list of parsed paragraphs, and provides a static helper
 * that reorders paragraphs so that all cells of each table sit together. Callers can switch header
 * and footer inclusion on or off before calling extract.
 */
package com.calvitra.parse.pdf;

import com.calvitra.analysis.parser.model.ParsedParagraph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Extracts document content from a parsed PDF.
 */
public interface PdfExtractor {

    void setIncludeHeadersFooters(boolean include);

    List<ParsedParagraph> extract(PDDocument doc) throws IOException;

    /**
     * Orders parsed paragraphs for reading: a table's cells are emitted
     * contiguously, in first-seen order, and indices are reassigned
     * sequentially.
     */
    static List<ParsedParagraph> inReadingOrder(List<ParsedParagraph> in) {
        // Groups table cells by table id. The LinkedHashMap keeps tables in first-seen order, and
        // each list keeps its cells in input order.
        Map<Integer, List<ParsedParagraph>> cellsByTable = new LinkedHashMap<>();
        for (ParsedParagraph p : in) {
            if (p.getTableId() != null) {
                cellsByTable.computeIfAbsent(p.getTableId(), k -> new ArrayList<>()).add(p);
            }
        }
        List<ParsedParagraph> ordered = new ArrayList<>(in.size());
        Set<Integer> emitted = new HashSet<>();
        for (ParsedParagraph p : in) {
            if (p.getTableId() == null) {
                ordered.add(p);
            } else if (emitted.add(p.getTableId())) {
                ordered.addAll(cellsByTable.get(p.getTableId()));
            }
        }
        // Indices are overwritten on the same paragraph objects, giving 0..n-1 in the new order.
        for (int i = 0; i < ordered.size(); i++) {
            ordered.get(i).setIndex(i);
        }
        return ordered;
    }

}
