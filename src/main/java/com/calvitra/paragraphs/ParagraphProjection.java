/*
 * Maps a paragraph table row to a Paragraph for a given spec. The text comes either from the
 * source's SQL JSON projection or from Jackson parsing of the raw stats on the client, depending
 * on the source's text extraction mode. selectFields and toParagraph must receive the same spec,
 * because toParagraph reads the aliased columns that selectFields added for that spec. For a
 * client-side source the stats are always selected, even for TEXT_ONLY reads, and then dropped
 * from the Paragraph after the text is extracted.
 */
package com.calvitra.paragraphs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.SelectField;
import org.springframework.stereotype.Component;

/**
 * The single mapping point from a paragraph table row to a {@link Paragraph},
 * shared by the streaming reader ({@link ParagraphCursorReader}) and the
 * paged reader ({@link ParagraphPager}), so both read the same projection.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class ParagraphProjection {

    /** JSON keys probed for the paragraph text, in priority order. */
    private static final List<String> TEXT_KEYS = List.of("text", "content", "paragraph");

    /** Fixed SELECT-list aliases for the text and raw stats columns. */
    private static final String TEXT_ALIAS = "paragraph_text";
    /**
     * toParagraph looks both aliases up by name, so they must stay identical to the ones used in
     * selectFields.
     */
    private static final String STATS_ALIAS = "paragraph_raw_stats";

    /**
     * Returned for missing, unparseable or keyless stats; Paragraph.isBlank treats it as blank, so
     * ParagraphBatcher drops the paragraph.
     */
    private static final String NO_TEXT = "";

    private final ObjectMapper objectMapper;

    /** The fields a read projects for {@code spec} — id, index and table coordinates, plus text and/or raw stats per source and projection. */
    public List<SelectField<?>> selectFields(ParagraphQuerySpec spec) {
        // Gives five fixed fields, plus one text field for an SQL-extraction source and one stats
        // field when stats are needed. For example, SQL extraction with RAW_STATS gives 7 fields,
        // and client-side extraction with TEXT_ONLY gives 6, the sixth being the stats.
        var source = spec.source();
        List<SelectField<?>> fields = new ArrayList<>(List.of(
                source.idField(),
                source.indexField(),
                source.tableIdField(),
                source.tableRowIndexField(),
                source.tableCellIndexField()));
        if (resolvesTextInSql(spec)) {
            fields.add(source.textProjection(TEXT_KEYS).as(TEXT_ALIAS));
        }
        if (selectsStats(spec)) {
            fields.add(source.rawStatsProjection().as(STATS_ALIAS));
        }
        return fields;
    }

    public Paragraph toParagraph(ParagraphQuerySpec spec, org.jooq.Record dbRecord, int position) {
        var source = spec.source();
        // Stats are read whenever selectsStats says they were selected, either for the caller or
        // for client-side text extraction.
        var stats = selectsStats(spec) ? dbRecord.get(STATS_ALIAS, String.class) : null;
        // rawStats is kept only for RAW_STATS reads, so a TEXT_ONLY read on a client-side source
        // still returns null stats.
        return new Paragraph(
                dbRecord.get(source.idField()),
                position,
                dbRecord.get(source.indexField()),
                resolvesTextInSql(spec) ? dbRecord.get(TEXT_ALIAS, String.class) : extractText(stats),
                spec.needsRawStats() ? stats : null,
                dbRecord.get(source.tableIdField()),
                dbRecord.get(source.tableRowIndexField()),
                dbRecord.get(source.tableCellIndexField()));
    }

    private static boolean resolvesTextInSql(ParagraphQuerySpec spec) {
        return spec.source().textExtraction() == ParagraphSource.TextExtraction.SQL_JSON_OPERATOR;
    }

    private static boolean selectsStats(ParagraphQuerySpec spec) {
        // When the text isn't resolved in SQL it is extracted from the stats
        // client-side, so the stats are needed either way.
        return spec.needsRawStats() || !resolvesTextInSql(spec);
    }

    /**
     * The first key whose value is present and not JSON null wins, even if its text is empty. For
     * example, {"text":"","content":"x"} gives the empty string; a number gives its digits, and an
     * object value gives the empty string through asText.
     */
    private String extractText(String stats) {
        if (stats == null || stats.isBlank()) {
            return NO_TEXT;
        }
        var root = parseQuietly(stats);
        // A root that is not an object, such as an array, has no named keys, so the loop finds
        // nothing and the text is blank.
        if (root == null) {
            return NO_TEXT;
        }
        for (var key : TEXT_KEYS) {
            JsonNode value = root.get(key);
            if (value != null && !value.isNull()) {
                return value.asText();
            }
        }
        return NO_TEXT;
    }

    /**
     * Parses the stats JSON, returning {@code null} when it cannot be parsed so
     * the paragraph reads as blank text. Logged at trace level only.
     */
    private JsonNode parseQuietly(String stats) {
        // Only JsonProcessingException is caught; any other exception from readTree propagates to
        // the read.
        try {
            return objectMapper.readTree(stats);
        } catch (JsonProcessingException e) {
            log.trace("Unparseable paragraph stats read as blank text: {}", e.getOriginalMessage());
            return null;
        }
    }
}
