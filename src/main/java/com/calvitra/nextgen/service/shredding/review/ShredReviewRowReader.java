/*
 * Builds review rows for a shred report from two stores: paragraphs read through ParagraphReader
 * and spreadsheet cells read from the cell repository, each returned as a map keyed by its own id.
 * A paragraph's valid sentence starts come from the report and analysis sentence stats in its raw
 * stats JSON. A cell's sentence starts come from splitting the cell text with a word-based
 * splitter. A paragraph read fails if any requested id is not read, while a cell read returns
 * whatever the repository finds. Missing or unreadable stats never fail either read: they reduce
 * to missing stats or to a single sentence starting at 0.
 */
package com.calvitra.nextgen.service.shredding.review;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.calvitra.analysisschema.entity.ExcelCell;
import com.calvitra.analysisschema.entity.ExcelRow;
import com.calvitra.cells.ExcelCellLocator;
import com.calvitra.nextgen.domain.shredding.ShredReviewRow;
import com.calvitra.nextgen.repository.shredding.ShreddingReportCellRepository;
import com.calvitra.paragraphs.Paragraph;
import com.calvitra.paragraphs.ParagraphReadResult;
import com.calvitra.paragraphs.ParagraphReader;
import com.calvitra.paragraphs.ParagraphSource;
import com.calvitra.terms.TermInstanceHelper;
import com.calvitra.terms.WordTermInstanceHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/** Reads shred paragraphs and cells and builds the {@link ShredReviewRow}s for them. */
@Slf4j
@Component
@RequiredArgsConstructor
public class ShredReviewRowReader {

    /**
     * Keys into the raw stats JSON; path() on an absent key gives a missing node, so the lookups
     * below never see null.
     */
    private static final String REPORT = "report";
    private static final String ANALYSIS = "analysis";
    private static final String SENTENCE = "sentence";

    private final ParagraphReader paragraphReader;
    private final ObjectMapper objectMapper;
    private final ShreddingReportCellRepository shreddingReportCellRepository;
    // Word-based sentence splitter for cell text.
    private final TermInstanceHelper sentenceSplitter = new WordTermInstanceHelper();

    /**
     * Reads exactly the given paragraphs of a shred report, with their raw stats. Every id must
     * resolve, otherwise the read fails.
     */
    public Map<Integer, ShredReviewRow> read(int reportId, Collection<Integer> paragraphIds) {
        // Empty input returns an immutable empty map without opening a read.
        if (paragraphIds.isEmpty()) return Map.of();
        Map<Integer, ShredReviewRow> rows = new HashMap<>();
        // Rows are filled from the per-paragraph callback, keyed by the paragraph id narrowed from
        // long to int; a repeated requested id collapses to one entry.
        ParagraphReadResult result = paragraphReader.from(ParagraphSource.SHREDDING_REPORT)
                .forParent(reportId)
                .withIds(paragraphIds.stream().map(Integer::longValue).toList())
                .withRawStats()
                .holdingConnection()
                .forEachParagraph(paragraph -> rows.put((int) paragraph.id(), toRow(paragraph)));
        if (!result.complete()) {
            // Some requested paragraphs were not read; refuse the whole read rather than return a
            // partial set.
            throw new IllegalStateException(
                    "Read " + result.paragraphsRead() + " of " + paragraphIds.size()
                            + " review rows for shred report " + reportId);
        }
        return rows;
    }

    /**
     * Reads the given cells of a shred report from the cell store.
     */
    public Map<Integer, ShredReviewRow> readCells(int reportId, Collection<Integer> cellIds) {
        // Empty input returns an immutable empty map without any repository call.
        if (cellIds.isEmpty()) return Map.of();
        // The locator, which turns sheet indexes into names, comes from the report's analysis; a
        // report with no analysis passes null to fromAnalysis.
        ExcelCellLocator locator = ExcelCellLocator.fromAnalysis(shreddingReportCellRepository
                .findReportAnalysis(reportId)
                .orElse(null));
        Map<Integer, ShredReviewRow> rows = new HashMap<>();
        // Ids the repository does not return are simply absent from the map; unlike read, nothing
        // checks completeness.
        for (var stored : shreddingReportCellRepository.findByReportAndIds(reportId, cellIds)) {
            rows.put(stored.id(), toRow(stored, locator));
        }
        return rows;
    }

    private ShredReviewRow toRow(ShreddingReportCellRepository.StoredCell stored, ExcelCellLocator locator) {
        // Null when the cell has no stats, its stats cannot be parsed, or it has no cells.
        ExcelCell cell = firstCell(stored);
        // The A1 address of the cell from its stats, or from the stored indexes when the stats
        // cannot be read.
        String a1 = cell == null
                ? ExcelCellLocator.a1(stored.cellIndex(), stored.rowIndex())
                : ExcelCellLocator.a1(cell.getCell(), cell.getRow());
        // An empty sheet name is stored as null in the row.
        String sheet = locator.sheetOf(stored.sheetIndex());
        // A missing cell or missing text is split as empty text.
        String text = cell == null || cell.getText() == null ? "" : cell.getText();
        // The keys of the splitter's result are taken as the sentence starts, kept in the map's
        // own iteration order.
        Set<Integer> offered = new LinkedHashSet<>(sentenceSplitter.parseSentences(text).keySet());
        if (offered.isEmpty()) {
            // No sentences found: treat the cell as one sentence starting at 0.
            offered = Set.of(0);
        }
        return new ShredReviewRow(stored.id(), stored.sheetIndex(), offered, a1, sheet.isEmpty() ? null : sheet);
    }

    private ExcelCell firstCell(ShreddingReportCellRepository.StoredCell stored) {
        // No stored stats: the caller falls back to the stored row and cell indexes for the
        // address.
        if (stored.stats() == null) return null;
        try {
            ExcelRow row = objectMapper.readValue(stored.stats(), ExcelRow.class);
            List<ExcelCell> cells = row.getCells();
            // Only the first cell of the parsed row is used.
            return cells == null || cells.isEmpty() ? null : cells.get(0);
        } catch (JsonProcessingException e) {
            // Unreadable stats: treat the cell as one unsplit sentence rather than fail the batch.
            log.warn("Shred cell {} has unreadable stats; treating it as one sentence: {}",
                    stored.id(), e.getMessage());
            return null;
        }
    }

    private ShredReviewRow toRow(Paragraph paragraph) {
        // Null or unparseable stats come back as a missing node, so both path chains below resolve
        // to missing nodes instead of failing.
        JsonNode stats = parse(paragraph.rawStats());
        // Valid sentence starts are decided by ShredSentenceStarts from the report and analysis stats.
        return new ShredReviewRow(
                (int) paragraph.id(),
                paragraph.index(),
                ShredSentenceStarts.validStarts(
                        stats.path(REPORT).path(SENTENCE),
                        stats.path(ANALYSIS).path(SENTENCE)));
    }

    private JsonNode parse(String rawStats) {
        // Null raw stats are handled the same way as unparseable ones.
        if (rawStats == null) return MissingNode.getInstance();
        try {
            return objectMapper.readTree(rawStats);
        } catch (JsonProcessingException e) {
            // Unparseable stats are treated as missing rather than failing the batch.
            return MissingNode.getInstance();
        }
    }
}
