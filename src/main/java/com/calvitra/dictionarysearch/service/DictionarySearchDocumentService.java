/*
 * Extends DictionarySearchService and adds jOOQ access plus the dictionary services needed for
 * re-matching. reanalyzeStatsForShreddingReport turns the dictionary into one analysis config. It
 * passes each paragraph row and then each cell row through rematch, writes back every STATS value
 * that was rewritten, and then replaces the totals in the report's ANALYSIS column and on the
 * report object. One totals map is shared by every row, so a term's total sums its occurrences
 * across the whole report.
 */
package com.calvitra.dictionarysearch.service;

import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT_CELL;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT_PARAGRAPH;

import com.calvitra.analysis.dictionary.DictionaryAnalysisConfig;
import com.calvitra.analysis.dictionary.DictionaryAnalysisService;
import com.calvitra.analysis.dictionary.DictionaryTermMatch;
import com.calvitra.common.ContextManagerService;
import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.discovery.utils.DocumentsValidation;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.nextgen.repository.shredding.ShreddingReportParagraphRepository;
import com.calvitra.nextgen.service.shredding.ParagraphAnalysisService;
import com.calvitra.service.TermInstanceService;
import com.calvitra.service.dictionary.model.Dictionary;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.jooq.Record2;
import org.springframework.stereotype.Service;

/**
 * The dictionary search over shredding reports: the term-instance rows of a report (inherited), and
 * the re-matching of a report's stored paragraphs and cells against its dictionary. Each stored
 * text (a paragraph's, or each cell's of a row) gets its documentDictionaryTerm matches rebuilt,
 * and the report's analysis gets the new per-term totals.
 */
@Slf4j
@Service
public class DictionarySearchDocumentService extends DictionarySearchService {

    private final DSLContext dsl;
    private final DictionaryService dictionaryService;
    private final DictionaryAnalysisService dictionaryAnalysisService;
    /**
     * A single mapper with default settings reads and writes both the row stats and the report
     * analysis.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public DictionarySearchDocumentService(DocumentRepository documentRepository, ContextManagerService contextManagerService,
                                           TermInstanceService termInstanceService, DocumentsValidation documentsValidation,
                                           ShreddingReportParagraphRepository shreddingReportParagraphRepository,
                                           ParagraphAnalysisService paragraphAnalysisService, DSLContext dsl,
                                           DictionaryService dictionaryService,
                                           DictionaryAnalysisService dictionaryAnalysisService) {
        // The first six collaborators go to the parent class; only the last three are kept here.
        super(documentRepository, contextManagerService, termInstanceService, documentsValidation,
                shreddingReportParagraphRepository, paragraphAnalysisService);
        this.dsl = dsl;
        this.dictionaryService = dictionaryService;
        this.dictionaryAnalysisService = dictionaryAnalysisService;
    }

    /** Rebuilds the report's dictionary matches and term totals with the dictionary given. */
    public void reanalyzeStatsForShreddingReport(Dictionary dictionary, String docName, ShreddingReport shreddingReport)
            throws IOException {
        // A term listed in several groups comes back as one merged term, so it is matched once per
        // text rather than once per group.
        List<DictionaryTerm> terms = dictionaryService.mapDictionaryContentToDictionaryTermList(dictionary.getDictionaryContent());
        DictionaryAnalysisConfig config = DictionaryAnalysisConfig.builder().dictionaryId(dictionary.getId()).terms(terms).build();
        // Insertion-ordered map from term id to occurrences, so the totals array lists terms in
        // the order they were first found.
        Map<UUID, Integer> totals = new LinkedHashMap<>();

        for (Record2<Integer, JSONB> row : dsl.select(SHREDDING_REPORT_PARAGRAPH.ID, SHREDDING_REPORT_PARAGRAPH.STATS)
                .from(SHREDDING_REPORT_PARAGRAPH)
                .where(SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID.eq(shreddingReport.getId())).fetch()) {
            // A null result (no stats, or JSON that could not be read or written) leaves the row's
            // stored stats as they were.
            JSONB stats = rematch(row.value2(), config, totals);
            if (stats != null) {
                dsl.update(SHREDDING_REPORT_PARAGRAPH).set(SHREDDING_REPORT_PARAGRAPH.STATS, stats)
                        .where(SHREDDING_REPORT_PARAGRAPH.ID.eq(row.value1())).execute();
            }
        }
        // Cells are processed after paragraphs with the same config, and they add to the same
        // totals.
        for (Record2<Integer, JSONB> row : dsl.select(SHREDDING_REPORT_CELL.ID, SHREDDING_REPORT_CELL.STATS)
                .from(SHREDDING_REPORT_CELL)
                .where(SHREDDING_REPORT_CELL.SHREDDING_REPORT_ID.eq(shreddingReport.getId())).fetch()) {
            JSONB stats = rematch(row.value2(), config, totals);
            if (stats != null) {
                dsl.update(SHREDDING_REPORT_CELL).set(SHREDDING_REPORT_CELL.STATS, stats)
                        .where(SHREDDING_REPORT_CELL.ID.eq(row.value1())).execute();
            }
        }

        // A stored analysis must parse to a JSON object for the cast to succeed; a report with no
        // analysis starts from an empty object.
        ObjectNode analysis = shreddingReport.getAnalysis() == null ? objectMapper.createObjectNode()
                : (ObjectNode) objectMapper.readTree(shreddingReport.getAnalysis().data());
        // putObject replaces any earlier documentDictionaryTerms value, so old totals are dropped
        // rather than merged, while other analysis fields are kept.
        ArrayNode totalsNode = analysis.putObject("documentDictionaryTerms").putArray("documentDictionaryTerm");
        // Example: a term with termMultiplier at most 1 that is matched twice in a paragraph and
        // once in a cell gives one entry with occurences 3; the key spelling matches the per-text
        // entries.
        totals.forEach((id, count) -> totalsNode.addObject().put("id", id.toString()).put("occurences", count));
        JSONB newAnalysis = JSONB.jsonb(objectMapper.writeValueAsString(analysis));
        dsl.update(SHREDDING_REPORT).set(SHREDDING_REPORT.ANALYSIS, newAnalysis)
                .where(SHREDDING_REPORT.ID.eq(shreddingReport.getId())).execute();
        // The report object passed in is updated as well, so the caller sees the new analysis
        // without reloading it.
        shreddingReport.setAnalysis(newAnalysis);
        // totals.size() is the number of distinct term ids found, not the number of occurrences.
        log.info("Shredding report {} ({}) re-matched against dictionary {}: {} terms found",
                shreddingReport.getId(), docName, dictionary.getId(), totals.size());
    }

    /** The stats with their texts' matches rebuilt, or null when they cannot be read. */
    private JSONB rematch(JSONB stats, DictionaryAnalysisConfig config, Map<UUID, Integer> totals) {
        if (stats == null) {
            return null;
        }
        try {
            // The tree is changed in place by rematchNode and then serialised whole, so every
            // field that is not a match keeps its stored value.
            JsonNode root = objectMapper.readTree(stats.data());
            rematchNode(root, config, totals);
            return JSONB.jsonb(objectMapper.writeValueAsString(root));
        } catch (IOException e) {
            // The failure is only logged and the caller skips the row; totals stay untouched when
            // the read fails.
            log.warn("Skipping unreadable stored analysis: {}", e.getMessage());
            return null;
        }
    }

    /** A node with a text gets its analysis' matches rebuilt; other nodes are searched for such nodes. */
    private void rematchNode(JsonNode node, DictionaryAnalysisConfig config, Map<UUID, Integer> totals) {
        // A node is a text node only when it is an object whose text field is a JSON string; its
        // children are then not searched.
        if (node instanceof ObjectNode object && object.path("text").isTextual()) {
            String text = object.get("text").asText();
            JsonNode existing = object.get("analysis");
            // An analysis that is missing or is not an object is replaced by a new object, and the
            // other fields of an existing object stay.
            ObjectNode analysis = existing instanceof ObjectNode o ? o : object.putObject("analysis");
            // putArray replaces the previous documentDictionaryTerm array, so matches from an
            // earlier dictionary disappear even when nothing matches now.
            ArrayNode matches = analysis.putArray("documentDictionaryTerm");
            for (DictionaryTermMatch match : dictionaryAnalysisService.analyseText(text, config).getMatches()) {
                UUID id = match.getTerm().getId();
                // Each match counts termMultiplier times but at least once: a multiplier of 0 or
                // below counts 1, and a multiplier of 3 counts 3.
                int occurrences = Math.max(1, match.getTerm().termMultiplier);
                // A term without an id is still written, with its id as the string null, but it is
                // left out of the totals.
                matches.addObject().put("occurences", occurrences).put("id", String.valueOf(id))
                        .put("start", match.getStart()).put("end", match.getEnd());
                if (id != null) {
                    totals.merge(id, occurrences, Integer::sum);
                }
            }
            return;
        }
        // Arrays, and objects that have no text field, are searched child by child; scalar values
        // end the recursion.
        if (node.isContainerNode()) {
            for (Iterator<JsonNode> it = node.elements(); it.hasNext(); ) {
                rematchNode(it.next(), config, totals);
            }
        }
    }
}
