/*
 * Builds review data for a shred report that has no stored template copy. It picks the workspace's
 * default template or a built-in Basic one, then uses the first "select" column as the mark column
 * and maps its values' names, upper-cased, to value ids. It reads the report's paragraphs with
 * their raw stats and turns the "criticality" text on each paragraph and each sentence into a cell
 * value for that column. A partial read throws rather than return incomplete marks, and template()
 * gives the same template without reading paragraphs.
 */
package com.calvitra.nextgen.service.shredding;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.calvitra.nextgen.domain.shredding.ShredItemKey;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;
import com.calvitra.nextgen.domain.shredding.ShredReviewData;
import com.calvitra.nextgen.service.shredding.review.ShredSentenceStarts;
import com.calvitra.paragraphs.Paragraph;
import com.calvitra.paragraphs.ParagraphReadResult;
import com.calvitra.paragraphs.ParagraphReader;
import com.calvitra.paragraphs.ParagraphSource;
import com.calvitra.shreddingtemplate.repository.ShreddingTemplateRepository;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the {@link ShredReviewData} for a report that has no stored template copy, from the legacy
 * criticality marks kept in its paragraphs' stats.
 */
@Slf4j
@Component
@RequiredArgsConstructor(onConstructor_ = {@Autowired})
public class ShredLegacyReviewFallback {

    // Fallback mark name for a missing, non-text or unknown criticality.
    private static final String UNMARKED = "UNMARKED";
    // Column type that marks a column as the one carrying criticality marks.
    private static final String SELECT_TYPE = "select";
    private static final String CRITICALITY = "criticality";

    private final ShreddingTemplateRepository shreddingTemplateRepository;
    private final ParagraphReader paragraphReader;
    private final ObjectMapper objectMapper;

    /**
     * @throws IllegalStateException when the report's paragraphs could be read only partially, rather
     *     than returning marks that look complete but are not.
     */
    public ShredReviewData build(int workspaceId, int reportId) {
        // Only the first select column receives marks; any later select columns stay empty.
        ShredReportTemplate template = basicTemplate(workspaceId, reportId);
        Optional<ShredReportTemplate.Column> markColumn = template.getColumns().stream()
                .filter(column -> SELECT_TYPE.equals(column.getType()))
                .findFirst();
        // With no select column there is nowhere to put marks, so the review is the template
        // alone.
        if (markColumn.isEmpty()) {
            return new ShredReviewData(template, Map.of(), Map.of());
        }
        int columnId = markColumn.get().getId();
        // Keys are upper-cased with Locale.ROOT so marks match case-insensitively; for the
        // built-in Basic template this gives UNMARKED to -1, LOW to -2, MEDIUM to -3, HIGH to -4
        // and IGNORE to -5. If two values upper-case to the same name, the later one wins.
        Map<String, Integer> valueIdByMark = new HashMap<>();
        markColumn.get()
                .getValues()
                .forEach(value -> valueIdByMark.put(value.getValue().toUpperCase(Locale.ROOT), value.getId()));

        // Item key (paragraph or sentence) to a one-entry map from the mark column id to the
        // chosen value id.
        Map<ShredItemKey, Map<Integer, JsonNode>> values = new HashMap<>();
        ParagraphReadResult result = paragraphReader
                .from(ParagraphSource.SHREDDING_REPORT)
                .forParent(reportId)
                .withRawStats()
                .holdingConnection()
                .forEachParagraph(paragraph -> addLegacyMarks(paragraph, columnId, valueIdByMark, values));
        // An incomplete read would leave some items looking unmarked, so the whole build fails and
        // reports how many paragraphs were read.
        if (!result.complete()) {
            throw new IllegalStateException("Shred report " + reportId + " has no template copy and its legacy marks"
                    + " were read only partially (" + result.paragraphsRead() + " paragraphs)");
        }
        return new ShredReviewData(template, values, Map.of());
    }

    /** The same template as {@link #build}, without the mark values. */
    public ShredReportTemplate template(int workspaceId, int reportId) {
        return basicTemplate(workspaceId, reportId);
    }

    // Uses the workspace default template when both its id and the template itself are found,
    // copied for this report; if either is missing, it falls back to the built-in Basic template.
    private ShredReportTemplate basicTemplate(int workspaceId, int reportId) {
        return shreddingTemplateRepository
                .findDefaultId(workspaceId)
                .flatMap(templateId -> shreddingTemplateRepository.findById(templateId, workspaceId))
                .map(template -> ShredReportTemplate.copyOf(template, reportId))
                .orElseGet(() -> literalBasic(reportId));
    }

    private void addLegacyMarks(
            Paragraph paragraph, int columnId, Map<String, Integer> valueIdByMark,
            Map<ShredItemKey, Map<Integer, JsonNode>> values) {
        int paragraphId = (int) paragraph.id();
        // Unreadable or absent stats become a MissingNode, whose get returns null, so the
        // paragraph gets the UNMARKED value.
        JsonNode stats = parse(paragraph.rawStats(), paragraphId);
        putMark(values, ShredItemKey.paragraph(paragraphId), columnId,
                markValueId(stats.get(CRITICALITY), valueIdByMark));
        // Sentences whose start cannot be used get no key and are skipped.
        for (JsonNode sentence : ShredSentenceStarts.sentencesOf(stats)) {
            Integer start = ShredSentenceStarts.usableStart(sentence.get("start"));
            if (start == null) {
                continue;
            }
            ShredItemKey key = ShredItemKey.sentence(paragraphId, start);
            if (values.containsKey(key)) {
                // the first sentence with a given start keeps its mark
                continue;
            }
            putMark(values, key, columnId, markValueId(sentence.get(CRITICALITY), valueIdByMark));
        }
    }

    // A null value id means neither the mark nor UNMARKED matched a column value, so the item is
    // left without an entry.
    private static void putMark(
            Map<ShredItemKey, Map<Integer, JsonNode>> values, ShredItemKey key, int columnId, Integer valueId) {
        if (valueId != null) {
            values.put(key, Map.of(columnId, IntNode.valueOf(valueId)));
        }
    }

    // Examples with Basic: "medium" becomes MEDIUM, giving -3; "Critical" is not found, giving the
    // UNMARKED id -1; a numeric 2 is not textual and is treated as UNMARKED, giving -1.
    private static Integer markValueId(JsonNode mark, Map<String, Integer> valueIdByMark) {
        String normalised = mark != null && mark.isTextual() ? mark.asText().toUpperCase(Locale.ROOT) : UNMARKED;
        return valueIdByMark.getOrDefault(normalised, valueIdByMark.get(UNMARKED));
    }

    private JsonNode parse(String rawStats, int paragraphId) {
        if (rawStats == null) {
            return MissingNode.getInstance();
        }
        try {
            return objectMapper.readTree(rawStats);
        } catch (JsonProcessingException e) {
            // corrupt stats are treated as unmarked
            log.warn("Unreadable stats on shredding report paragraph {}; shown as unmarked", paragraphId);
            return MissingNode.getInstance();
        }
    }

    /** Built-in Basic template, used when the workspace has no default template. */
    private static ShredReportTemplate literalBasic(int reportId) {
        return ShredReportTemplate.builder()
                .reportId(reportId)
                .templateName("Basic")
                .column(ShredReportTemplate.Column.builder()
                        .id(-1)
                        .name("Review")
                        .type(SELECT_TYPE)
                        .headerColor("")
                        .position(0)
                        .width(150)
                        .pinned(true)
                        .value(literalValue(-1, "Unmarked", "gray", 0))
                        .value(literalValue(-2, "Low", "blue", 1))
                        .value(literalValue(-3, "Medium", "yellow", 2))
                        .value(literalValue(-4, "High", "red", 3))
                        .value(literalValue(-5, "Ignore", "dark-gray", 4))
                        .build())
                .build();
    }

    // Small builder shortcut for one choice of the built-in select column.
    private static ShredReportTemplate.ColumnValue literalValue(int id, String value, String color, int position) {
        return ShredReportTemplate.ColumnValue.builder()
                .id(id)
                .value(value)
                .color(color)
                .position(position)
                .build();
    }
}
