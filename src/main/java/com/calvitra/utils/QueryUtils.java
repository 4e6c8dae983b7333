/*
 * Builds SQL fragments as plain strings: WHERE conditions using ilike, tsquery and timestamp
 * comparisons, plus an ORDER BY expression. The list builders trim each value and skip null or
 * blank ones. They return null when nothing remains, so null means "no filter" rather than an
 * empty predicate. Field search parses a small query language in stages: top-level + and - groups,
 * then | alternatives outside parentheses, recursion for parenthesised parts, then words and
 * quoted phrases split on spaces. Single quotes in values are doubled; field names are inserted as
 * given.
 */
package com.calvitra.utils;

import com.calvitra.keywordsearch.KeywordSearch;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.jooq.SelectConditionStep;
import org.jooq.impl.DSL;

public class QueryUtils {

    /**
     * Prevents instantiation; every member is static and no state is kept between calls.
     */
    private QueryUtils() {
        // This is a utility class
    }

    /**
     * Renders yyyy-MM-dd HH:mm:ss with a space, a fractional second only when nanoseconds are
     * non-zero (up to nine digits, trailing zeros dropped) and an offset as +HH:MM, printing
     * +00:00 rather than Z for a zero offset; Locale.ROOT keeps output independent of the default
     * locale.
     */
    private static final DateTimeFormatter JOOQ_TIME_STAMP = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd HH:mm:ss")
            .optionalStart()
            .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
            .optionalEnd()
            .appendOffset("+HH:MM", "+00:00")
            .toFormatter(Locale.ROOT);

    public static final String AND = " AND ";

    /**
     * ORs substring tests, so [" ab ", null, "O'Neil"] gives (f ilike '%ab%' OR f ilike
     * '%O''Neil%'). Blank values are skipped because '%%' would match every non-null row; returns
     * null for a null or empty list or one with only blanks.
     */
    public static String buildLikeCondition(String field, List<String> values) {
        if (values == null || values.isEmpty()) return null;

        List<String> ors = new ArrayList<>();
        for (String v : values) {
            if (v == null) continue;
            v = v.trim();
            if (v.isEmpty()) continue; // don't match everything
            ors.add(field + " ilike '%" + v.replace("'", "''") + "%'");
        }
        return ors.isEmpty() ? null : "(" + String.join(" OR ", ors) + ")";
    }

    /**
     * Same shape as buildLikeCondition but without wildcards, so each value is a case-insensitive
     * whole-value match, joined by OR.
     */
    public static String buildExactMatchCondition(String field, List<String> values) {
        if (values == null || values.isEmpty()) return null;

        List<String> ors = new ArrayList<>();
        for (String v : values) {
            if (v == null) continue;
            v = v.trim();
            if (v.isEmpty()) continue; // don't match everything
            ors.add(field + " ilike '" + v.replace("'", "''") + "'");
        }
        return ors.isEmpty() ? null : "(" + String.join(" OR ", ors) + ")";
    }

    /**
     * Negative counterpart joined with AND, so the row must differ from every value: [a, b] gives
     * ((f IS NULL OR f not ilike 'a') AND (f IS NULL OR f not ilike 'b')). An all-blank list yields null rather than an
     * always-true condition.
     */
    public static String buildExcludedMatchCondition(String field, List<String> values) {
        if (values == null || values.isEmpty()) return null;

        List<String> ands = new ArrayList<>();
        for (String v: values) {
            if (v == null) {
                continue;
            }
            v = v.trim();
            if (v.isEmpty()) {
                continue; // don't match everything
            }
            ands.add("(" + field + " IS NULL OR " + field + " not ilike '" + v.replace("'", "''") + "')");
        }
        return ands.isEmpty() ? null : "(" + String.join(" AND ", ands) + ")";
    }

    /**
     * Exact-match OR, except the trimmed value "Full and Open" (compared case-sensitively) expands
     * to a group matching a null column, an empty string or 'No Set aside used'.
     */
    public static String buildExactMatchConditionSetAside(String field, List<String> values) {
        if (values == null || values.isEmpty()) return null;

        List<String> ors = new ArrayList<>();
        for (String v : values) {
            if (v == null) continue;
            v = v.trim();
            if (v.isEmpty()) continue;

            if ("Full and Open".equals(v)) {
                // match null, empty, or 'No Set aside used'
                ors.add("(" + field + " IS NULL OR " + field + " = '' OR " + field + " ILIKE 'No Set aside used')");
            } else {
                // fallback: exact match
                ors.add(field + " ilike '" + v.replace("'", "''") + "'");
            }
        }
        return ors.isEmpty() ? null : "(" + String.join(" OR ", ors) + ")";
    }

    /**
     * Treats the whole trimmed value as one substring term instead of splitting it; the null check
     * is needed because List.of rejects null elements.
     */
    public static String buildWholeStringLikeCondition(String field, String value) {
        if (value == null) return null;
        return buildLikeCondition(field, List.of(value));
    }

    /**
     * Commas become spaces and runs of whitespace split terms, so "foo, bar" becomes [foo, bar]
     * and then (f ilike '%foo%' OR f ilike '%bar%'). Blank input returns null before splitting.
     */
    public static String buildAnyTermLikeCondition(String field, String searchString) {
        if (searchString == null || searchString.trim().isEmpty()) return null;

        // Tokenize + handle commas
        List<String> terms = Arrays.asList(
                searchString.trim()
                        .replace(",", " ")
                        .split("\\s+")
        );

        // Use OR logic
        return buildLikeCondition(field, terms);

    }

    /**
     * Both bounds are inclusive. With both present the pair is parenthesised so it stays grouped
     * when the caller combines it; a single bound returns one bare comparison, and neither returns
     * null.
     */
    public static String buildOffsetDateTimeRangeCondition(
            String field,
            OffsetDateTime from,
            OffsetDateTime to
    ) {
        if (from == null && to == null) return null;

        if (from != null && to != null) {
            return "(" + field + " >= " + dateTimeToIsoFormat(from)
                    + " AND " + field + " <= " + dateTimeToIsoFormat(to) + ")";
        } else if (from != null) {
            return field + " >= " + dateTimeToIsoFormat(from);
        } else {
            return field + " <= " + dateTimeToIsoFormat(to);
        }
    }

    /**
     * Strictly greater, unlike the inclusive range builder; a null moment gives null.
     */
    public static String buildAfterCondition(String field, OffsetDateTime moment) {
        return (moment == null) ? null : field + " > " + dateTimeToIsoFormat(moment);
    }

    /**
     * Builds a database condition for full-text keyword search on the search_vector column.
     *
     * @param columnPrefix the table name prefix with dot (e.g. "fb_sol.") or empty string for no prefix
     * @param keywords the search string
     * @return SQL condition for use in queries, or null if keywords is blank or yields no query
     */
    public static String buildKeywordSearchCondition(String columnPrefix, String keywords) {
        if (StringUtils.isBlank(keywords)) {
            return null;
        }

        // tsquery syntax comes from KeywordSearch; a null from it is passed on as null, adding no
        // condition.
        String tsQuery = KeywordSearch.toTsQuery(keywords);
        if (tsQuery == null) {
            return null;
        }

        // Escape single quotes for SQL
        String escaped = tsQuery.replace("'", "''");

        // The 'simple' text search configuration lowercases tokens without stemming or stop-word
        // removal; only the escaped query text fills %s.
        return String.format(columnPrefix + "search_vector @@ to_tsquery('simple', '%s')",
                escaped);
    }

    /**
     * Builds a database condition for filtering by title field.
     * Supported syntax:
     * - Mandatory terms: +term
     * - Negation: -term
     * - Alternatives: term1 | term2
     * - Space-separated terms must all match
     * - Parentheses: (term1 | term2) +term3
     * - Quoted phrases: "exact phrase"
     *
     * @param columnPrefix the table name prefix with dot (e.g. "fb_sol.") or empty string for no prefix
     * @param keywords the search string
     * @return SQL condition for WHERE clause, or null if keywords is blank
     */
    public static String buildTitleSearchCondition(String columnPrefix, String keywords) {
        return buildFieldSearchCondition(columnPrefix + "title", keywords);
    }

    /**
     * Builds a database condition for filtering by the given field.
     * Supports mandatory terms (+), negations (-), alternatives (|), parentheses and quoted phrases.
     * Generates ILIKE conditions on the field.
     *
     * @param field    the database field to use in the condition (e.g. "fb_sol.title" or "opp.type_code")
     * @param keywords the search string
     * @return SQL condition for use in WHERE clause, or null if keywords is blank
     */
    public static String buildFieldSearchCondition(String field, String keywords) {
        if (StringUtils.isBlank(keywords)) {
            return null;
        }

        // Split by + and standalone - at depth 0
        List<String> andGroups = splitByAndOperators(keywords);

        // Example: "a | b +c -d" splits into ["a | b ", "c ", "-d"] and ends as ((f ilike '%a%' OR
        // f ilike '%b%') AND f ilike '%c%' AND NOT (f ilike '%d%')).
        List<String> andConditions = buildAndConditions(field, andGroups);

        if (andConditions.isEmpty()) {
            return null;
        }

        // A single condition is returned bare; several are parenthesised.
        return wrapConditions(andConditions, " AND ");
    }

    /**
     * Scans character by character, tracking parenthesis depth and double-quote state so operators
     * inside (...) or "..." stay in the current piece for later stages. A splitting '-' is kept as
     * the new piece's first character so buildAndConditions can see the negation, while '+' is
     * dropped. Empty pieces are never added, so a leading or doubled '+' adds nothing.
     */
    private static List<String> splitByAndOperators(String input) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int parenDepth = 0;
        boolean inQuotes = false;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            if (c == '"') {
                inQuotes = !inQuotes;
                current.append(c);
            } else if (c == '(' && !inQuotes) {
                parenDepth++;
                current.append(c);
            } else if (c == ')' && !inQuotes) {
                parenDepth--;
                current.append(c);
            } else if ((c == '+' || c == '-') && parenDepth == 0 && !inQuotes) {
                // '-' only splits when it's a standalone operator (preceded by space or at start).
                // '+' always splits. This prevents "st-louis" from being split by "-".
                boolean isSplitChar = (c == '-') ? (i == 0 || input.charAt(i - 1) == ' ') : true;
                if (isSplitChar) {
                    if (!current.isEmpty()) {
                        parts.add(current.toString());
                        current.setLength(0);
                    }
                    if (c == '-') {
                        current.append('-');
                    }
                } else {
                    current.append(c);
                }
            } else {
                current.append(c);
            }
        }

        if (!current.isEmpty()) {
            parts.add(current.toString());
        }

        return parts;
    }

    /**
     * Each top-level group becomes one condition: a leading '-' is removed and remembered, the
     * rest is split on '|' outside parentheses, and the resulting OR is wrapped in NOT (...) when
     * negated. Groups with nothing left add no condition.
     */
    private static List<String> buildAndConditions(String field, List<String> andGroups) {
        List<String> andConditions = new ArrayList<>();

        for (String andGroup : andGroups) {
            String trimmedGroup = andGroup.trim();
            if (trimmedGroup.isEmpty()) continue;

            // The negation covers the whole group up to the next split, so "-x y" gives NOT ((f
            // ilike '%x%' AND f ilike '%y%')).
            boolean isNegated = trimmedGroup.startsWith("-");
            if (isNegated) {
                trimmedGroup = trimmedGroup.substring(1).trim();
            }

            List<String> orTerms = splitByOperatorOutsideParens(trimmedGroup, '|');
            List<String> orConditions = buildOrConditions(field, orTerms);

            if (!orConditions.isEmpty()) {
                String condition = wrapConditions(orConditions, " OR ");
                if (isNegated) {
                    condition = "NOT (" + condition + ")";
                }
                andConditions.add(condition);
            }
        }

        return andConditions;
    }

    /**
     * Each alternative is either fully parenthesised, handled by recursion, or plain text whose
     * space-separated words must all match.
     */
    private static List<String> buildOrConditions(String field, List<String> orTerms) {
        List<String> orConditions = new ArrayList<>();

        for (String term : orTerms) {
            String trimmedTerm = term.trim();
            if (trimmedTerm.isEmpty()) {
                continue;
            }

            if (isParenthesized(trimmedTerm)) {
                String innerCondition = processParenthesizedTerm(field, trimmedTerm);
                if (innerCondition != null) {
                    orConditions.add(innerCondition);
                }
            } else {
                // Split by space (AND) and quotes
                List<String> spaceConditions = buildSpaceDelimitedConditions(field, trimmedTerm);
                if (!spaceConditions.isEmpty()) {
                    orConditions.add(wrapConditions(spaceConditions, " AND "));
                }
            }
        }

        return orConditions;
    }

    private static boolean isParenthesized(String term) {
        return term.startsWith("(") && term.endsWith(")");
    }

    /**
     * Removes the outer parentheses and feeds the inside back through buildFieldSearchCondition,
     * so +, -, | and nesting work inside; "()" returns null, which the caller drops.
     */
    private static String processParenthesizedTerm(String field, String term) {
        String inner = term.substring(1, term.length() - 1).trim();
        return buildFieldSearchCondition(field, inner);
    }

    /**
     * A word starting with '-' is negated on its own. This happens where '-' did not split a
     * top-level group: "a|-b" gives (f ilike '%a%' OR NOT (f ilike '%b%')). A lone '-' is skipped.
     */
    private static List<String> buildSpaceDelimitedConditions(
            String field,
            String term) {
        List<String> spaceTerms = splitBySpaceOutsideQuotes(term);
        List<String> spaceConditions = new ArrayList<>();

        for (String spaceTerm : spaceTerms) {
            String processedTerm = spaceTerm.trim();
            boolean isNegated = processedTerm.startsWith("-");
            if (isNegated) {
                processedTerm = processedTerm.substring(1).trim();
            }

            if (processedTerm.isEmpty()) {
                continue;
            }

            String condition = isParenthesized(processedTerm)
                    ? processParenthesizedTerm(field, processedTerm)
                    : buildSingleTermCondition(field, processedTerm);
            if (condition == null) {
                continue;
            }
            if (isNegated) {
                condition = "NOT (" + condition + ")";
            }
            spaceConditions.add(condition);
        }

        return spaceConditions;
    }

    /**
     * Quotes around a whole word are removed and the text becomes a substring test, so a quoted
     * "exact phrase" gives f ilike '%exact phrase%'.
     */
    private static String buildSingleTermCondition(String field, String term) {
        String searchTerm = stripQuotes(term);

        // Escape single quotes for SQL
        String escapedTerm = searchTerm.replace("'", "''");

        return field + " ilike '%" + escapedTerm + "%'";
    }

    /**
     * Strips only when both ends are quotes; a phrase missing its closing quote keeps its quote
     * character in the search text.
     */
    private static String stripQuotes(String term) {
        if (term.startsWith("\"") && term.endsWith("\"")) {
            return term.substring(1, term.length() - 1);
        }
        return term;
    }

    /**
     * Callers pass only non-empty lists. Two or more items are parenthesised so the group keeps
     * its precedence when nested.
     */
    private static String wrapConditions(List<String> conditions, String operator) {
        if (conditions.size() == 1) {
            return conditions.get(0);
        }
        return "(" + String.join(operator, conditions) + ")";
    }

    /**
     * Splits only on the space character outside double quotes and parentheses, collapsing repeated spaces; tabs
     * do not split. Quote characters stay in the words for buildSingleTermCondition to strip.
     */
    private static List<String> splitBySpaceOutsideQuotes(String input) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        int parenDepth = 0;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            if (c == '"') {
                inQuotes = !inQuotes;
                current.append(c);
            } else if (c == '(' && !inQuotes) {
                parenDepth++;
                current.append(c);
            } else if (c == ')' && !inQuotes) {
                parenDepth--;
                current.append(c);
            } else if (c == ' ' && !inQuotes && parenDepth == 0) {
                if (!current.isEmpty()) {
                    result.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(c);
            }
        }

        if (!current.isEmpty()) {
            result.add(current.toString());
        }

        return result;
    }

    /**
     * Splits only at parenthesis depth zero, trimming pieces and dropping empty ones, so "a | (b |
     * c)" gives [a, (b | c)].
     */
    private static List<String> splitByOperatorOutsideParens(String input, char operator) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int parenDepth = 0;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            if (c == '(') {
                parenDepth++;
                current.append(c);
            } else if (c == ')') {
                parenDepth--;
                current.append(c);
            } else if (c == operator && parenDepth == 0) {
                String term = current.toString().trim();
                if (!term.isEmpty()) {
                    result.add(term);
                }
                current = new StringBuilder();
            } else {
                current.append(c);
            }
        }

        String term = current.toString().trim();
        if (!term.isEmpty()) {
            result.add(term);
        }

        return result;
    }

    /**
     * ANDs the range onto the existing WHERE as a plain-SQL jOOQ condition; with both bounds null
     * the same query object is returned unchanged.
     */
    public static <T extends org.jooq.Record> SelectConditionStep<T> applyDateTimeRangeCondition(
            SelectConditionStep<T> query,
            String primaryField,
            OffsetDateTime from,
            OffsetDateTime to
            ) {
        String dateCondition = buildOffsetDateTimeRangeCondition(primaryField, from, to);
        return dateCondition != null ? query.and(DSL.condition(dateCondition)) : query;
    }


    /**
     * Produces a typed literal comparable with timestamptz columns; for 10:15:30.5 at offset
     * +01:00 the quoted text ends in 10:15:30.5+01:00.
     */
    private static String dateTimeToIsoFormat(OffsetDateTime odt) {
        // SQL-style timestamp (keeps the space, not replaced with 'T')
        String literal = JOOQ_TIME_STAMP.format(odt)
                .replace("'", "''"); // escape quotes for SQL safety

        // Returns: timestamp with time zone 'yyyy-MM-dd HH:mm:ss[.fraction]+HH:MM'
        return "timestamp with time zone '" + literal + "'";
    }

    /**
     * Generates an ORDER BY expression based on keyword relevance search.
     * It first sorts by relevance (score) and then by recency (date) as a tie-breaker.
     *
     * @param scoreColumn The relevance score field (e.g., "ts_rank")
     * @param dateColumn The date/recency field (e.g., "opportunity_date")
     * @return A SQL-compliant order by string
     */
    public static String strongestMatchSort(String scoreColumn, String dateColumn) {
        // Format: score DESC NULLS LAST, CASE WHEN score IS NULL THEN recency END DESC NULLS LAST
        // This ensures that if scores are null (no keyword search), we fall back to date.

        String score = protect(scoreColumn);

        // Only rows with a null score get a non-null second key, so date ordering applies among
        // unscored rows, which the first key already places last; scored rows with equal scores
        // tie on the second key.
        return score + " DESC NULLS LAST, " +
                "CASE WHEN " + score + " IS NULL THEN " + protect(dateColumn) + " END DESC NULLS LAST";
    }

    /**
     * Wraps the name in double quotes, doubling embedded ones: ts_rank becomes "ts_rank" and a"b
     * becomes "a""b". Quoted identifiers are case-sensitive in PostgreSQL, so the name must match
     * exactly.
     */
    public static String protect(String columnName) {
        return "\"" + columnName.replace("\"", "\"\"") + "\"";
    }
}
