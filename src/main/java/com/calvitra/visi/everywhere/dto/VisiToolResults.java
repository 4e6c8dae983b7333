/*
 * Describes one page of tool rows and will not hold counts that contradict them. The compact
 * constructor checks offset, returned, totalMatched, truncated and nextOffset against the rows and
 * throws on any mismatch. The static factories build consistent instances from three kinds of
 * input: a full in-memory list cut by count (capped, page), a list cut by size (pageWithin, which
 * picks a count and then delegates to page), or rows a query already paged with a separate total
 * (counted). The string constants are description text that listing and paged tools append.
 */
package com.calvitra.visi.everywhere.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.function.Function;
import java.util.function.ToLongFunction;

import org.apache.commons.lang3.StringUtils;

/**
 * The shape of a list returned by a Visi Everywhere tool: the rows, how many matched in total, whether the list
 * was cut short, and where the next page starts.
 */
public record VisiToolResults<T>(
        // Optional note shown alongside the rows.
        @JsonInclude(JsonInclude.Include.NON_NULL) String notice,
        @JsonInclude(JsonInclude.Include.NON_DEFAULT) int offset,
        int returned,
        int totalMatched,
        boolean truncated,
        @JsonInclude(JsonInclude.Include.NON_NULL) Integer nextOffset,
        List<T> rows
) {

    /** Appended to a listing tool's description. */
    public static final String ENVELOPE_NOTE =
            " Returns the rows plus how many matched in total and whether the list was cut short.";

    // Appended to a paged tool's description.
    public static final String PAGE_NOTE =
            " When more rows remain after this page it also returns nextOffset: call again with offset set to"
            + " it, and the same other arguments, to read the next page.";

    // Description of a paged tool's offset parameter.
    public static final String OFFSET_PARAM =
            "Where this page starts, counting from 0: pass the nextOffset a previous call returned."
            + " Omit it for the first page.";

    /** Joined onto a result that carries no rows. */
    public static final String ROWS_UNVERIFIED_NOTE =
            " An empty result means no rows came back, which is not the same as the document containing none -"
            + " say so that way rather than stating the document has none.";

    // Validates eagerly so counts that contradict the rows fail where they were produced.
    public VisiToolResults {
        // A notice that is only whitespace becomes null and is left out of the JSON.
        notice = StringUtils.trimToNull(notice);
        rows = rows == null ? List.of() : List.copyOf(rows);
        // Computed in long, so an offset near Integer.MAX_VALUE cannot overflow the sum.
        long coveredTo = (long) offset + rows.size();
        // Example: offset 20, 10 rows and totalMatched 45 give coveredTo 30. truncated must then
        // be true, and nextOffset must be null or 30.
        if (offset < 0
                || returned != rows.size()
                || totalMatched < coveredTo
                || truncated != coveredTo < totalMatched
                // A cursor is only allowed when rows remain and it names the first of them.
                || (nextOffset != null
                        && !(truncated && !rows.isEmpty() && nextOffset == coveredTo))) {
            throw new IllegalArgumentException("Tool result counts disagree: " + rows.size()
                    + " row(s), offset=" + offset + ", returned=" + returned + ", totalMatched=" + totalMatched
                    + ", truncated=" + truncated + ", nextOffset=" + nextOffset);
        }
    }

    public VisiToolResults(int offset, int returned, int totalMatched, boolean truncated, Integer nextOffset,
                           List<T> rows) {
        this(null, offset, returned, totalMatched, truncated, nextOffset, rows);
    }

    // The requested row count, capped at maxLimit; defaultLimit when none or less than one is requested.
    public static int rowLimit(Integer requested, int defaultLimit, int maxLimit) {
        // Zero, a negative value or no value at all falls back to the default.
        if (requested == null || requested < 1) {
            return defaultLimit;
        }
        // For example, rowLimit(500, 20, 100) gives 100, and rowLimit(0, 20, 100) gives 20.
        return Math.min(requested, maxLimit);
    }

    // A copy of this result carrying the given notice.
    public VisiToolResults<T> withNotice(String revisionNotice) {
        // The new notice passes through the constructor, so it is trimmed, and the counts are
        // checked again.
        return new VisiToolResults<>(revisionNotice, offset, returned, totalMatched, truncated, nextOffset, rows);
    }

    // The first limit rows of everything matched, with the total and whether the rest was cut off.
    public static <S, T> VisiToolResults<T> capped(List<S> matched, int limit, Function<S, T> row) {
        List<S> safe = matched == null ? List.of() : matched;
        // Example: 5 matched with limit 3 gives 3 rows, totalMatched 5 and truncated true. Capped
        // results never carry nextOffset.
        List<T> rows = safe.stream().limit(limit).map(row).toList();
        return new VisiToolResults<>(0, rows.size(), safe.size(), rows.size() < safe.size(), null, rows);
    }

    // Up to limit rows of everything matched, starting at offset (clamped into range).
    public static <S, T> VisiToolResults<T> page(List<S> matched, Integer offset, int limit, Function<S, T> row) {
        if (limit < 1) {
            throw new IllegalArgumentException("A page holds at least one row, not " + limit);
        }
        List<S> safe = matched == null ? List.of() : matched;
        // The offset is clamped into range, so offset 50 on 12 rows starts at 12 and returns an
        // empty page that is not truncated.
        int start = offset == null ? 0 : Math.max(0, Math.min(offset, safe.size()));
        List<T> rows = safe.stream().skip(start).limit(limit).map(row).toList();
        // The next page starts right after the last row returned here.
        int coveredTo = start + rows.size();
        boolean truncated = coveredTo < safe.size();
        // nextOffset is only offered when rows remain after this page.
        return new VisiToolResults<>(start, rows.size(), safe.size(), truncated,
                truncated ? coveredTo : null, rows);
    }

    // For tools whose query already applied the offset and limit and counted the total matches.
    public static <S, T> VisiToolResults<T> counted(List<S> rows, int offset, int totalMatched, Function<S, T> row) {
        // totalMatched must be at least offset plus the number of rows, or the constructor throws.
        // Example: offset 40, 10 rows and total 100 give nextOffset 50.
        List<T> mapped = (rows == null ? List.<S>of() : rows).stream().map(row).toList();
        int coveredTo = offset + mapped.size();
        boolean truncated = coveredTo < totalMatched;
        // No cursor when this page is empty, since it would name no rows.
        return new VisiToolResults<>(offset, mapped.size(), totalMatched, truncated,
                truncated && !mapped.isEmpty() ? coveredTo : null, mapped);
    }

    // A page holding as many rows as fit the size budget, but always at least one.
    public static <S, T> VisiToolResults<T> pageWithin(
            List<S> matched,
            Integer offset,
            int budget,
            ToLongFunction<S> sizeOf,
            Function<S, T> row
    ) {
        // A budget below 1 is rejected before any rows are sized.
        if (budget < 1) {
            throw new IllegalArgumentException("A page needs a positive size budget, not " + budget);
        }
        List<S> safe = matched == null ? List.of() : matched;
        int start = offset == null ? 0 : Math.max(0, Math.min(offset, safe.size()));
        int count = 0;
        long used = 0;
        for (int i = start; i < safe.size(); i++) {
            // A negative size counts as zero, so the running total never goes down.
            used += Math.max(0, sizeOf.applyAsLong(safe.get(i)));
            // The first row is always taken, even when it alone exceeds the budget. Example:
            // budget 100 with sizes 60, 30, 20 sums to 60, then 90, then 110, so two rows fit.
            if (count > 0 && used > budget) {
                break;
            }
            count++;
        }
        // page clamps the start again. When start is already at the end, count is 0, and limit 1
        // still yields an empty, untruncated page.
        return page(safe, start, Math.max(count, 1), row);
    }

    /**
     * An accessor declared explicitly does not receive the component's annotation, so the Jackson
     * inclusion rule is repeated here.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String notice() {
        return notice;
    }

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int offset() {
        return offset;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer nextOffset() {
        return nextOffset;
    }
}
