/*
 * Scans one document for term matches for a build and reports how far the scan got. The document's
 * scan source decides the path. Workbooks go through the cell reader into a
 * MatrixShredWorkbookScan. Everything else goes through the paragraph reader into a
 * HitRowCollector, whose location tracker is built from the stored analysis. Both paths report
 * progress through the caller's IntConsumer and return a DocumentScan with completeness, counts
 * and hits; countParagraphs supplies the matching denominator separately.
 */
package com.calvitra.matrixshred.engine;

import com.calvitra.cells.CellReader;
import com.calvitra.cells.CellSource;
import com.calvitra.cells.ExcelCellLocator;
import com.calvitra.matrixshred.repository.MatrixShredBuildInputRepository;
import com.calvitra.nextgen.repository.NextgenDocumentCellRepository;
import com.calvitra.paragraphs.ParagraphReadResult;
import com.calvitra.paragraphs.ParagraphReader;
import com.calvitra.paragraphs.ParagraphSource;

import java.io.IOException;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.IntConsumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Reads one document's content for a Matrix Shred build: the paragraph pass, the workbook cell scan
 * and the paragraph count that feeds the progress ring.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class MatrixShredDocumentScanner {

    /** How many paragraphs the scan reads between progress reports. */
    static final int PROGRESS_STEP_PARAGRAPHS = 200;

    private final ParagraphReader paragraphReader;

    private final CellReader cellReader;

    private final MatrixShredBuildInputRepository inputRepository;

    private final NextgenDocumentCellRepository cellRepository;

    /**
     * Feeds the progress ring's denominator: content cells for a workbook, paragraphs otherwise. A
     * count that fails is taken as zero.
     */
    public long countParagraphs(int nextgenDocumentId) {
        try {
            // Workbooks count content cells, the same figure used as the expected count when a
            // workbook scan is interrupted.
            if (inputRepository.isWorkbook(nextgenDocumentId)) {
                return cellRepository.countContentCells(nextgenDocumentId);
            }
            return paragraphReader.from(ParagraphSource.NEXTGEN_DOCUMENT)
                    .forParent(nextgenDocumentId)
                    .count();
        } catch (RuntimeException e) {
            log.warn("Could not count the paragraphs of document {}; "
                    + "its share of the progress ring is skipped", nextgenDocumentId, e);
            // Zero keeps the build going; the document just adds nothing to the progress
            // denominator.
            return 0;
        }
    }

    /**
     * Scans a document's paragraphs, or a workbook's cells, for term matches.
     *
     * @param onParagraphsRead called with the number of items read since its last call
     */
    public DocumentScan scan(int nextgenDocumentId, String documentName,
                             MatrixTermMatcher matcher, IntConsumer onParagraphsRead) {

        // With no stored source, the document is treated as a non-workbook with a null analysis
        // and takes the paragraph path.
        MatrixShredBuildInputRepository.ScanSource source = inputRepository.findScanSource(nextgenDocumentId)
                .orElse(new MatrixShredBuildInputRepository.ScanSource(false, null));

        if (source.workbook()) {
            return scanWorkbook(nextgenDocumentId, source.analysis(), matcher, onParagraphsRead);
        }
        return scanParagraphs(nextgenDocumentId, documentName, source.analysis(), matcher, onParagraphsRead);
    }

    private DocumentScan scanParagraphs(int nextgenDocumentId, String documentName, String analysisJson,
                                        MatrixTermMatcher matcher, IntConsumer onParagraphsRead) {

        MatrixShredLocationTracker tracker = MatrixShredLocationTracker.forDocument(documentName, analysisJson);

        HitRowCollector collector = new HitRowCollector(matcher, tracker);

        // A single-element array, so that the lambda can update the count.
        int[] unreportedParagraphs = { 0 };

        ParagraphReadResult result = paragraphReader.from(ParagraphSource.NEXTGEN_DOCUMENT)
                .forParent(nextgenDocumentId)
                .withRawStats()
                .forEachParagraph(paragraph -> {
                    collector.accept(paragraph);
                    // Reports in batches of 200: a 450-paragraph document gives calls of 200 and
                    // 200, then 50 after the loop.
                    if (++unreportedParagraphs[0] == PROGRESS_STEP_PARAGRAPHS) {
                        onParagraphsRead.accept(unreportedParagraphs[0]);
                        unreportedParagraphs[0] = 0;
                    }
                });

        // Flushes the remainder below 200, so the reported total equals the paragraphs read.
        if (unreportedParagraphs[0] > 0) {
            onParagraphsRead.accept(unreportedParagraphs[0]);
        }

        // finish must run after reading ends so that it closes the rows still open; completeness
        // and counts come from the reader's result.
        return new DocumentScan(result.complete(), result.paragraphsRead(), result.paragraphsExpected(),
                collector.finish());
    }

    private DocumentScan scanWorkbook(int nextgenDocumentId, String analysisJson,
                                      MatrixTermMatcher matcher, IntConsumer onParagraphsRead) {

        MatrixShredWorkbookScan workbookScan = new MatrixShredWorkbookScan(
                ExcelCellLocator.fromAnalysis(analysisJson), matcher, onParagraphsRead);

        try {
            // The scan object receives every row and accumulates its own hits and progress
            // reports.
            cellReader.from(CellSource.NEXTGEN_DOCUMENT)
                    .forParent(nextgenDocumentId)
                    .forEachRow(workbookScan);
            return workbookScan.completed();
        } catch (IOException e) {
            // Report what was scanned against the expected cell count.
            log.warn("Matrix Shred could not decode the cells of document {}", nextgenDocumentId, e);
            // Only IOException is handled here; the expected count is empty if counting fails as
            // well.
            return workbookScan.interrupted(contentCellsExpected(nextgenDocumentId));
        }
    }

    private OptionalInt contentCellsExpected(int nextgenDocumentId) {
        try {
            // Unlike countParagraphs, a failed count gives empty rather than zero, so the scan
            // does not report that zero cells were expected.
            return OptionalInt.of(cellRepository.countContentCells(nextgenDocumentId));
        } catch (RuntimeException e) {
            log.warn("Could not count the cells of document {}", nextgenDocumentId, e);
            return OptionalInt.empty();
        }
    }

    /** What a scan read and the hits it found. */
    public record DocumentScan(boolean complete, int paragraphsRead, OptionalInt paragraphsExpected,
                               List<HitParagraph> hitParagraphs) {}
}
