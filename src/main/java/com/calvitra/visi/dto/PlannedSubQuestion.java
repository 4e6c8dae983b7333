package com.calvitra.visi.dto;

/**
 * One retrieval sub-question of a RAG plan. A SEMANTIC one carries the search {@code query}; a
 * STRUCTURED one carries a {@code structuredQuery} over the documents' paragraphs and the
 * {@code rationale} used as the semantic fallback query.
 */
public record PlannedSubQuestion(Kind kind, String query, StructuredQuery structuredQuery, String rationale) {

    public enum Kind {
        SEMANTIC,
        STRUCTURED
    }

    /** A semantic sub-question searching for {@code query}. */
    public static PlannedSubQuestion semantic(String query) {
        return new PlannedSubQuestion(Kind.SEMANTIC, query, null, null);
    }

    /** A SQL-style filter over the paragraphs of the documents in scope. */
    public record StructuredQuery(Filters filters, Output output) {
    }

    /** All filters are optional. */
    public record Filters(
            TextMatch textMatch,
            Range indexRange,
            Range pageRange,
            Integer headingLevelAtMost,
            String sectionNumberPrefix,
            Boolean onlyHeadings,
            Boolean excludeTables) {
    }

    public record TextMatch(String pattern, MatchMode mode, Boolean caseSensitive) {
    }

    public enum MatchMode {
        PHRASE,
        WHOLE_WORD,
        REGEX
    }

    public record Range(Integer from, Integer to) {
    }

    public record Output(OutputMode mode, Aggregate aggregate, OrderBy orderBy, Integer limit) {
    }

    public enum OutputMode {
        PARAGRAPHS,
        COUNT,
        AGGREGATE
    }

    public enum Aggregate {
        WORD_COUNT_BY_SECTION,
        LONGEST_PARAGRAPH,
        TOTAL_WORDS
    }

    public enum OrderBy {
        INDEX,
        WORD_COUNT_DESC
    }
}
