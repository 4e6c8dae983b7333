/*
 * Writes the per-paragraph and per-cell analysis JSON of a document into its paragraph and cell
 * tables, replacing what was stored before. For paragraphs it also derives what the readability
 * listing filters on: the word count, the sentence lengths and the issue mask (passive, hidden
 * verb, long words, enough words, poor readability score) against the whitelist and thresholds.
 * Legacy library documents use PARAGRAPHS and CELLS; nextgen documents their own tables.
 */
package com.calvitra.db;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.analysisschema.entity.ExcelCell;
import com.calvitra.analysisschema.entity.ExcelRow;
import com.calvitra.analysisschema.entity.Paragraph;
import com.calvitra.document.repository.CellRepository;
import com.calvitra.document.repository.ParagraphRepository;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentCell;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentParagraph;
import com.calvitra.documentstore.db.tables.pojos.Paragraphs;
import com.calvitra.entity.SentenceInfo;
import com.calvitra.nextgen.repository.NextgenDocumentCellRepository;
import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;
import com.calvitra.readability.Whitelist;
import com.calvitra.readability.dto.IssueMask;
import com.calvitra.readability.service.ReadabilityService;
import com.calvitra.settings.dto.ReadabilityThresholdSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.jooq.JSONB;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each persist method first deletes the document's stored rows and then writes the new ones in the
 * same transaction. That transaction also rolls back on the IOException thrown when an analysis
 * entry cannot be parsed, so a bad entry leaves the earlier rows in place instead of a
 * half-replaced set.
 */
@Service
@RequiredArgsConstructor
public class AnalysisPersistenceUtilsService {

    /** Flesch score at or below which a paragraph is flagged when no threshold is configured. */
    private static final int DEFAULT_READABILITY_THRESHOLD = 40;

    /**
     * Unknown properties are ignored, so analysis JSON that carries fields the entity classes lack
     * still parses; the one configured mapper is shared by all calls.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final ParagraphRepository paragraphRepository;
    private final CellRepository cellRepository;
    private final NextgenDocumentParagraphRepository nextgenDocumentParagraphRepository;
    private final NextgenDocumentCellRepository nextgenDocumentCellRepository;

    /** The readability fields of one paragraph row. */
    private record ParagraphFacts(Paragraph paragraph, int wordCount, IssueMask issueMask, Integer[] sentenceCounts) {
    }

    @Transactional(rollbackFor = IOException.class)
    public void persistParagraphsAnalysis(int documentId, List<String> whitelist, ReadabilityThresholdSettings thresholds,
                                          List<String> analysisJsonList) throws IOException {
        // The old rows are deleted before any JSON is parsed; on a parse failure the rollback
        // restores them.
        paragraphRepository.deleteParagraphs(documentId);
        List<Paragraphs> rows = new ArrayList<>();
        for (String json : analysisJsonList) {
            ParagraphFacts facts = factsOf(json, whitelist, thresholds);
            Paragraph p = facts.paragraph();
            Paragraphs row = new Paragraphs();
            // The legacy doc id column is a long, so the int id is widened here.
            row.setDocId((long) documentId);
            row.setIndex(p.getIndex());
            // The raw JSON string is stored as given, not re-serialized from the parsed paragraph,
            // so fields the mapper ignored are kept in stats.
            row.setStats(json);
            row.setTableId(p.getTableId());
            row.setTableRowIndex(p.getTableRowIndex());
            row.setTableCellIndex(p.getTableCellIndex());
            row.setWordCount(facts.wordCount());
            // A mask with no bits set is stored as null rather than 0; a paragraph without
            // analysis always ends up here with null.
            row.setIssueMask(facts.issueMask().toInt() == 0 ? null : facts.issueMask().toInt());
            row.setSentenceCounts(facts.sentenceCounts());
            rows.add(row);
        }
        // An empty analysis list leaves the document with no paragraph rows: the delete still runs
        // but no batch insert is made.
        if (!rows.isEmpty()) {
            paragraphRepository.batchCreateParagraphs(rows);
        }
    }

    /**
     * Same flow as the legacy method, but stats go into a JSONB column, no issue mask is stored,
     * and only the number of sentences is kept instead of the per-sentence lengths.
     */
    @Transactional(rollbackFor = IOException.class)
    public void persistParagraphsAnalysisNextgen(int nextgenDocumentId, List<String> whitelist,
                                                 ReadabilityThresholdSettings thresholds, List<String> analysisJsonList)
            throws IOException {
        nextgenDocumentParagraphRepository.deleteParagraphs(nextgenDocumentId);
        List<NextgenDocumentParagraph> rows = new ArrayList<>();
        for (String json : analysisJsonList) {
            ParagraphFacts facts = factsOf(json, whitelist, thresholds);
            Paragraph p = facts.paragraph();
            NextgenDocumentParagraph row = new NextgenDocumentParagraph();
            row.setNextgenDocumentId(nextgenDocumentId);
            row.setIndex(p.getIndex());
            row.setStats(JSONB.jsonb(json));
            row.setTableId(p.getTableId());
            row.setTableRowIndex(p.getTableRowIndex());
            row.setTableCellIndex(p.getTableCellIndex());
            row.setWordCount(facts.wordCount());
            // sentenceCounts is null when the paragraph lacks analysis, sentences or text, giving
            // 0. Otherwise the array length is the count, e.g. three sentence lengths give 3.
            row.setSentenceCount(facts.sentenceCounts() == null ? 0 : facts.sentenceCounts().length);
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            nextgenDocumentParagraphRepository.batchCreateParagraphs(rows);
        }
    }

    @Transactional(rollbackFor = IOException.class)
    public void persistExcelAnalysis(int documentId, List<String> analysisJsonList) throws IOException {
        // Legacy cells are inserted one by one as each row is read, not collected into a batch.
        cellRepository.deleteCells(documentId);
        for (String json : analysisJsonList) {
            ExcelRow row = OBJECT_MAPPER.readValue(json, ExcelRow.class);
            // A row whose cells list is null adds nothing instead of throwing.
            for (ExcelCell cell : Objects.requireNonNullElse(row.getCells(), Collections.<ExcelCell>emptyList())) {
                cellRepository.insertCellAnalysis(documentId, row.getIndex(), row.getSheetRowIndex(), cell);
            }
        }
    }

    @Transactional(rollbackFor = IOException.class)
    public void persistExcelAnalysisNextgen(int nextgenDocumentId, List<String> analysisJsonList) throws IOException {
        nextgenDocumentCellRepository.deleteCells(nextgenDocumentId);
        List<NextgenDocumentCell> rows = new ArrayList<>();
        for (String json : analysisJsonList) {
            ExcelRow row = OBJECT_MAPPER.readValue(json, ExcelRow.class);
            for (ExcelCell cell : Objects.requireNonNullElse(row.getCells(), Collections.<ExcelCell>emptyList())) {
                // Each cell gets its own copy of the row holding only that cell, so its stats JSON
                // keeps the row's index and sheet row index next to it. A row with cells A and B
                // becomes two stored rows, each with a one-cell ExcelRow.
                ExcelRow stored = new ExcelRow();
                stored.setIndex(row.getIndex());
                stored.setSheetRowIndex(row.getSheetRowIndex());
                stored.setCells(Collections.singletonList(cell));
                NextgenDocumentCell nextgenCell = new NextgenDocumentCell();
                nextgenCell.setNextgenDocumentId(nextgenDocumentId);
                nextgenCell.setSheetIndex(row.getIndex());
                nextgenCell.setRowIndex(row.getSheetRowIndex());
                nextgenCell.setCellIndex(cell.getCell());
                nextgenCell.setStats(JSONB.jsonb(OBJECT_MAPPER.writeValueAsString(stored)));
                // Cells without text count as 0 words.
                nextgenCell.setWordCount(cell.getText() == null ? 0 : SentenceInfo.getWords(cell.getText()).length);
                rows.add(nextgenCell);
            }
        }
        if (!rows.isEmpty()) {
            nextgenDocumentCellRepository.batchCreateCells(rows);
        }
    }

    /**
     * Parses one paragraph. The word count comes from its text, and the sentence counts and issue
     * mask only when analysis, its sentence list and text are all present. The readability part
     * additionally needs sentence statistics.
     */
    private static ParagraphFacts factsOf(String json, List<String> whitelist, ReadabilityThresholdSettings thresholds)
            throws IOException {
        Paragraph p = OBJECT_MAPPER.readValue(json, Paragraph.class);
        IssueMask issueMask = new IssueMask(0);
        Integer[] sentenceCounts = null;
        int wordCount = p.getText() == null ? 0 : SentenceInfo.getWords(p.getText()).length;
        if (p.getAnalysis() != null && p.getAnalysis().getSentence() != null && p.getText() != null) {
            // The same mask object is passed in, so the sentence-level step and the
            // paragraph-level step below add to one mask.
            sentenceCounts = ReadabilityService.getSentenceCountsAndUpdateIssueMask(p.getAnalysis(), issueMask)
                    .toArray(new Integer[0]);
            if (p.getAnalysis().getSentenceStatistics() != null) {
                // A configured lower readability threshold, e.g. 30, is used as is; without
                // settings or without that value the default 40 applies.
                int readabilityThreshold = thresholds != null && thresholds.getThresholdReadabilityLower() != null
                        ? thresholds.getThresholdReadabilityLower() : DEFAULT_READABILITY_THRESHOLD;
                // A null whitelist is treated as an empty one.
                ReadabilityService.analyseParagraphIssueMask(
                        Whitelist.getWhitelistAsWordList(whitelist == null ? List.of() : whitelist),
                        p, readabilityThreshold, issueMask);
            }
        }
        // The mask starts at 0, so a paragraph skipped by both checks reports no issues and null
        // sentence counts.
        return new ParagraphFacts(p, wordCount, issueMask, sentenceCounts);
    }
}
