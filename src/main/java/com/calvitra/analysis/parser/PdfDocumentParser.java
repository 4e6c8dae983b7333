/*
 * Turns a PDF into ParsedParagraphs: parse loads the file with PDFBox, asks the legacy supplier
 * once which extractor chain to build, and keeps the first non-null result. That result then goes
 * through numberCellsAcrossDocument, and widestTableRow counts the renumbered indices, so the two
 * must run in that order. The includeHeadersFooters field is shared mutable state read on every
 * parse, and the PDDocument is closed whether parse returns or throws.
 */
package com.calvitra.analysis.parser;

import com.calvitra.analysis.parser.exception.DocumentParseException;
import com.calvitra.analysis.parser.model.ParsedDocument;
import com.calvitra.analysis.parser.model.ParsedParagraph;
import com.calvitra.parse.pdf.PdfExtractor;
import com.calvitra.parse.pdf.PdfLegacyExtractor;
import com.calvitra.parse.pdf.PdfTabulaExtractor;
import com.calvitra.parse.pdf.PdfTaggedExtractor;
import com.calvitra.utils.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Parses PDF documents by delegating block extraction to a pluggable
 * {@link PdfExtractor} chain.
 *
 * <p>The extractor chain selected at parse time depends on the legacy supplier:</p>
 * <ul>
 *   <li>legacy <b>off</b> → {@link PdfTaggedExtractor} runs first; if it returns
 *       {@code null}, {@link PdfTabulaExtractor} is tried next;</li>
 *   <li>legacy <b>on</b> → only {@link PdfLegacyExtractor} runs.</li>
 * </ul>
 *
 * <p>The no-arg constructor uses a constant-{@code false} legacy supplier; the
 * factory wires the real feature-flag supplier.</p>
 *
 * <p>After extractor output is collected we apply two steps:</p>
 * <ol>
 *   <li>Document-wide {@code tableCellIndex} numbering, so cell indices do not
 *       collide between tables.</li>
 *   <li>The widest distinct-column-count observed across all table rows is
 *       reported as the maximum table column.</li>
 * </ol>
 */
@Slf4j
public class PdfDocumentParser implements DocumentParser {

    /**
     * Supplier for the legacy-only path. The no-arg constructor uses
     * constant-{@code false}, so tagged runs first and Tabula is the fallback.
     */
    private final BooleanSupplier legacy;

    /**
     * Whether extractors include headers and footers; applied to each extractor
     * before it runs.
     */
    private boolean includeHeadersFooters;

    /**
     * The supplier is stored, not called, so each parse sees whatever it returns at that moment.
     */
    public PdfDocumentParser(BooleanSupplier legacy, boolean includeHeadersFooters) {
        this.legacy = legacy;
        this.includeHeadersFooters = includeHeadersFooters;
    }

    /** Legacy off, headers/footers on. */
    public PdfDocumentParser() {
        this(() -> false, true);
    }

    /**
     * Flip the headers/footers toggle without rebuilding the parser.
     */
    public void setIncludeHeadersFooters(boolean include) {
        this.includeHeadersFooters = include;
    }

    @Override
    public ParsedDocument parse(File file, String filename) {
        try (PDDocument doc = Loader.loadPDF(file)) {
            // Extractors are built new on every call, so no extractor instance is reused between
            // documents.
            List<PdfExtractor> chain = legacy.getAsBoolean()
                    ? List.of(new PdfLegacyExtractor())
                    : List.of(new PdfTaggedExtractor(), new PdfTabulaExtractor());

            List<ParsedParagraph> paragraphs = null;
            for (PdfExtractor extractor : chain) {
                // Set just before extract, so a toggle changed through setIncludeHeadersFooters
                // applies from the next parse onward.
                extractor.setIncludeHeadersFooters(includeHeadersFooters);
                paragraphs = extractor.extract(doc);
                // An empty list counts as success and stops the chain; only null moves on to the
                // next extractor.
                if (paragraphs != null) {
                    break;
                }
            }
            if (paragraphs == null) {
                // Every extractor in the chain returned null; raise a typed failure
                // rather than NPE downstream.
                throw new IOException("No PDF extractor could read the document");
            }

            paragraphs = numberCellsAcrossDocument(paragraphs);
            return ParsedDocument.builder()
                    .paragraphs(paragraphs)
                    .paragraphCount(paragraphs.size())
                    .maxWordTableColumn(widestTableRow(paragraphs))
                    .build();
        } catch (IOException e) {
            log.error("Error parsing PDF document: {}", CommonUtils.getStackTrace(e));
            throw new DocumentParseException("Failed to parse PDF: " + filename, e);
        }
    }

    /**
     * Re-number {@code tableCellIndex} across the whole document. Consecutive table
     * paragraphs with the same (tableId, tableRowIndex, tableCellIndex) share an index;
     * each change of cell takes the next index, starting at 0. Non-table paragraphs
     * are kept as they are.
     */
    private static List<ParsedParagraph> numberCellsAcrossDocument(List<ParsedParagraph> paragraphs) {
        List<ParsedParagraph> out = new ArrayList<>(paragraphs.size());
        int nextCellId = 0;
        // Reset to null on any non-table paragraph, so a cell interrupted by body text starts a
        // new index. For example, table 1 row 0 cell 0, the same again, then cell 1, a body
        // paragraph, and cell 1 again give 0, 0, 1, unchanged, 2.
        List<Integer> previousCell = null;
        for (ParsedParagraph p : paragraphs) {
            if (p.getTableId() == null) {
                out.add(p);
                previousCell = null;
                continue;
            }
            // Arrays.asList gives value equality, so a null row or cell index still compares
            // correctly.
            List<Integer> cellKey = Arrays.asList(p.getTableId(), p.getTableRowIndex(), p.getTableCellIndex());
            if (!cellKey.equals(previousCell)) {
                nextCellId++;
                previousCell = cellKey;
            }
            // nextCellId was already advanced, so subtracting one yields an index starting at 0.
            // The original paragraph is left as it is and a rebuilt copy is stored.
            out.add(p.toBuilder().tableCellIndex(nextCellId - 1).build());
        }
        return out;
    }

    private static int widestTableRow(List<ParsedParagraph> paragraphs) {
        // Groups the renumbered paragraphs by table and row and counts the distinct cell indices
        // in each group; a row whose paragraphs carry 4, 4, 5 and 6 counts 3. With no table
        // paragraphs the result is 0.
        return paragraphs.stream()
                .filter(p -> p.getTableId() != null)
                .collect(Collectors.groupingBy(
                        p -> Arrays.asList(p.getTableId(), p.getTableRowIndex()),
                        Collectors.mapping(ParsedParagraph::getTableCellIndex, Collectors.toSet())))
                .values().stream()
                .mapToInt(Set::size)
                .max()
                .orElse(0);
    }

    @Override
    public boolean supports(String extension) {
        return "pdf".equalsIgnoreCase(extension);
    }
}
