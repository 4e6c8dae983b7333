package com.calvitra.visi.service;

import com.calvitra.rag.entity.RagDocumentChunk;
import com.calvitra.visi.dto.PlannedSubQuestion.Aggregate;
import com.calvitra.visi.dto.PlannedSubQuestion.Filters;
import com.calvitra.visi.dto.PlannedSubQuestion.MatchMode;
import com.calvitra.visi.dto.PlannedSubQuestion.Output;
import com.calvitra.visi.dto.PlannedSubQuestion.OutputMode;
import com.calvitra.visi.dto.PlannedSubQuestion.OrderBy;
import com.calvitra.visi.dto.PlannedSubQuestion.Range;
import com.calvitra.visi.dto.PlannedSubQuestion.StructuredQuery;
import com.calvitra.visi.dto.PlannedSubQuestion.TextMatch;
import com.calvitra.visi.dto.RetrievalScope;
import com.calvitra.visi.repository.ParagraphQueryRepository;
import com.calvitra.visi.repository.ParagraphQueryRepository.ParagraphRow;
import com.calvitra.visi.repository.VisiDocumentRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The structured retrieval tool: runs a planner's {@link StructuredQuery} over the paragraphs of the
 * documents in scope and returns the result as passages, each carrying its document hash as
 * metadata {@code id} so citations resolve like semantic passages. Paragraph output returns the
 * matching paragraphs; count and aggregate output return one summary passage per document.
 * A query that cannot be run (for example an invalid regex) returns no passages.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ParagraphQueryTool {

    static final int MAX_PARAGRAPHS_PER_DOCUMENT = 5_000;
    static final int DEFAULT_LIMIT = 20;
    static final int MAX_LIMIT = 50;
    static final String SOURCE = "STRUCTURED_QUERY";

    private final VisiDocumentRepository visiDocumentRepository;
    private final ParagraphQueryRepository paragraphQueryRepository;

    List<RagDocumentChunk> execute(StructuredQuery query, RetrievalScope scope) {
        if (query == null || scope == null || scope.workspaceId() == null
                || scope.documentIds() == null || scope.documentIds().isEmpty()) {
            return List.of();
        }
        Predicate<ParagraphRow> filter;
        try {
            filter = filterOf(query.filters());
        } catch (PatternSyntaxException e) {
            log.info("Structured paragraph query skipped: invalid pattern: {}", e.getDescription());
            return List.of();
        }
        Output output = query.output() == null ? new Output(OutputMode.PARAGRAPHS, null, OrderBy.INDEX, DEFAULT_LIMIT) : query.output();
        int limit = output.limit() == null || output.limit() <= 0 ? DEFAULT_LIMIT : Math.min(output.limit(), MAX_LIMIT);

        List<Match> matches = new ArrayList<>();
        List<RagDocumentChunk> summaries = new ArrayList<>();
        for (VisiDocumentRepository.ReferencedDocument document
                : visiDocumentRepository.resolveReferencedDocuments(scope.documentIds(), scope.workspaceId())) {
            List<ParagraphRow> rows = paragraphQueryRepository
                    .findDocumentParagraphs(document.nextgenDocumentId(), scope.workspaceId(), MAX_PARAGRAPHS_PER_DOCUMENT)
                    .stream().filter(filter).toList();
            OutputMode mode = output.mode() == null ? OutputMode.PARAGRAPHS : output.mode();
            switch (mode) {
                case PARAGRAPHS -> rows.forEach(row -> matches.add(new Match(document, row)));
                case COUNT -> summaries.add(summary(document, rows.size() + " matching paragraph(s) in \""
                        + document.name() + "\"."));
                case AGGREGATE -> summaries.add(aggregate(document, rows,
                        output.aggregate() == null ? Aggregate.TOTAL_WORDS : output.aggregate()));
            }
        }
        if (!summaries.isEmpty()) {
            return summaries;
        }
        Comparator<Match> order = output.orderBy() == OrderBy.WORD_COUNT_DESC
                ? Comparator.comparingInt((Match m) -> words(m.row())).reversed()
                : Comparator.comparingInt((Match m) -> 0);
        return matches.stream().sorted(order).limit(limit).map(ParagraphQueryTool::passage).toList();
    }

    private record Match(VisiDocumentRepository.ReferencedDocument document, ParagraphRow row) {
    }

    private static Predicate<ParagraphRow> filterOf(Filters filters) {
        Predicate<ParagraphRow> filter = row -> StringUtils.isNotBlank(row.text());
        if (filters == null) {
            return filter;
        }
        if (filters.textMatch() != null && StringUtils.isNotEmpty(filters.textMatch().pattern())) {
            Pattern pattern = patternOf(filters.textMatch());
            filter = filter.and(row -> pattern.matcher(row.text()).find());
        }
        if (filters.indexRange() != null) {
            Range range = filters.indexRange();
            filter = filter.and(row -> within(row.ordinal(), range));
        }
        if (filters.pageRange() != null) {
            Range range = filters.pageRange();
            filter = filter.and(row -> row.pageNumber() != null && within(row.pageNumber(), range));
        }
        if (filters.headingLevelAtMost() != null) {
            int most = filters.headingLevelAtMost();
            filter = filter.and(row -> row.level() != null && row.level() > 0 && row.level() <= most);
        }
        if (StringUtils.isNotBlank(filters.sectionNumberPrefix())) {
            String prefix = filters.sectionNumberPrefix().trim();
            filter = filter.and(row -> StringUtils.startsWithIgnoreCase(StringUtils.trimToEmpty(row.sectionNumber()), prefix)
                    || StringUtils.startsWithIgnoreCase(row.text().trim(), prefix));
        }
        if (Boolean.TRUE.equals(filters.onlyHeadings())) {
            filter = filter.and(row -> row.level() != null && row.level() > 0);
        }
        if (Boolean.TRUE.equals(filters.excludeTables())) {
            filter = filter.and(row -> !row.inTable());
        }
        return filter;
    }

    private static Pattern patternOf(TextMatch match) {
        int flags = Boolean.TRUE.equals(match.caseSensitive()) ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        MatchMode mode = match.mode() == null ? MatchMode.PHRASE : match.mode();
        return switch (mode) {
            case REGEX -> Pattern.compile(match.pattern(), flags);
            case WHOLE_WORD -> Pattern.compile("\\b" + Pattern.quote(match.pattern()) + "\\b", flags);
            case PHRASE -> Pattern.compile(Pattern.quote(match.pattern()), flags);
        };
    }

    private static boolean within(int value, Range range) {
        return (range.from() == null || value >= range.from()) && (range.to() == null || value <= range.to());
    }

    private static int words(ParagraphRow row) {
        return row.wordCount() == null ? 0 : row.wordCount();
    }

    private static RagDocumentChunk aggregate(VisiDocumentRepository.ReferencedDocument document,
                                              List<ParagraphRow> rows, Aggregate aggregate) {
        return switch (aggregate) {
            case TOTAL_WORDS -> summary(document, "\"" + document.name() + "\" has "
                    + rows.stream().mapToInt(ParagraphQueryTool::words).sum() + " words in "
                    + rows.size() + " matching paragraph(s).");
            case LONGEST_PARAGRAPH -> rows.stream().max(Comparator.comparingInt(ParagraphQueryTool::words))
                    .map(row -> summary(document, "Longest paragraph of \"" + document.name() + "\" ("
                            + words(row) + " words, paragraph " + row.ordinal() + "):\n" + row.text().trim()))
                    .orElseGet(() -> summary(document, "\"" + document.name() + "\" has no matching paragraphs."));
            case WORD_COUNT_BY_SECTION -> {
                Map<String, Integer> bySection = new LinkedHashMap<>();
                String section = "(before the first section)";
                for (ParagraphRow row : rows) {
                    if (StringUtils.isNotBlank(row.sectionNumber())) {
                        section = row.sectionNumber().trim();
                    }
                    bySection.merge(section, words(row), Integer::sum);
                }
                StringBuilder text = new StringBuilder("Word count by section of \"" + document.name() + "\":");
                bySection.forEach((name, count) -> text.append('\n').append(name).append(": ").append(count));
                yield summary(document, text.toString());
            }
        };
    }

    private static RagDocumentChunk summary(VisiDocumentRepository.ReferencedDocument document, String text) {
        RagDocumentChunk chunk = new RagDocumentChunk();
        chunk.setId("structured-summary:" + document.hash());
        chunk.setText(text);
        chunk.setMetadata(metadata(document));
        return chunk;
    }

    private static RagDocumentChunk passage(Match match) {
        RagDocumentChunk chunk = new RagDocumentChunk();
        chunk.setId("structured:" + match.document().hash() + ":" + match.row().paragraphId());
        chunk.setText(match.row().text().trim());
        Map<String, Object> metadata = metadata(match.document());
        metadata.put("paragraphIndex", match.row().ordinal());
        if (StringUtils.isNotBlank(match.row().sectionNumber())) {
            metadata.put("sectionNumber", match.row().sectionNumber().trim());
        }
        if (match.row().pageNumber() != null) {
            metadata.put("pageNumber", match.row().pageNumber());
        }
        chunk.setMetadata(metadata);
        return chunk;
    }

    private static Map<String, Object> metadata(VisiDocumentRepository.ReferencedDocument document) {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("id", document.hash());
        metadata.put("documentName", document.name());
        metadata.put("source", SOURCE);
        return metadata;
    }
}
