/*
 * Turns a requested row range into a page that can be fetched, then trims the fetched page back to
 * that range. covering picks the page and skip says how many of its leading rows to drop. page
 * cuts the window out and checks it against the matched count. A caller therefore builds the
 * window first, fetches pageNumber at pageSize, and then calls page on the same window.
 */
package com.calvitra.visi.everywhere.tools;

import com.calvitra.visi.everywhere.dto.VisiToolResults;
import com.calvitra.visi.everywhere.exception.VisiToolException;

import java.util.List;
import java.util.function.Function;

/**
 * Which rows were asked for ({@code offset} and {@code limit}), and the page that is fetched to hold them
 * ({@code pageNumber} and {@code pageSize}).
 */
public record OpportunitySearchWindow(int offset, int limit, int pageNumber, int pageSize) {

    /** Said instead of a page when the fetched rows no longer agree with how many matched. */
    static final String SOURCE_CHANGED = "The opportunities changed while this answer was being read, so this "
        + "page no longer agrees with how many matched. Tell the user the source moved under the search and run the "
        + "search again from the first page.";

    /** Rejects a window that cannot be a page of anything. */
    public OpportunitySearchWindow {
        if (offset < 0) {
            throw new IllegalArgumentException("A page starts at or after 0, not " + offset);
        }
        if (limit < 1) {
            throw new IllegalArgumentException("A page holds at least one row, not " + limit);
        }
    }

    /**
     * The page of size {@code limit} that holds {@code [offset, offset + limit)} when {@code limit} divides
     * {@code offset}; otherwise the first page, made large enough to reach {@code offset + limit}.
     */
    public static OpportunitySearchWindow covering(int offset, int limit) {
        // Invalid values take this branch and are then rejected by the constructor, so a limit of
        // 0 never reaches the modulo. Example: offset 20 with limit 10 gives page 2 of size 10 and
        // skip 0. Offset 15 with limit 10 gives page 0 of size 25, and skip drops its first 15
        // rows.
        if (offset < 0 || limit < 1 || offset % limit != 0) {
            return new OpportunitySearchWindow(offset, limit, 0, offset + limit);
        }
        return new OpportunitySearchWindow(offset, limit, offset / limit, limit);
    }

    /** Rows to discard from the page, always fewer than {@link #pageSize}. */
    public int skip() {
        return offset - pageNumber * pageSize;
    }

    /**
     * Cuts this window out of the fetched page and counts it against {@code totalMatched}, refusing with
     * {@link #SOURCE_CHANGED} when the rows and the count disagree.
     */
    public <S, T> VisiToolResults<T> page(List<S> fetched, int totalMatched, Function<S, T> mapper) {
        List<S> rows = fetched == null ? List.of() : fetched;
        List<S> window = rows.stream().skip(skip()).limit(limit).toList();
        int coveredTo = offset + window.size();
        // The window runs past the count, or comes back short while the count says more rows remain.
        if (coveredTo > totalMatched || (window.size() < limit && coveredTo < totalMatched)) {
            throw new VisiToolException(SOURCE_CHANGED);
        }
        return VisiToolResults.counted(window, offset, totalMatched, mapper);
    }
}
