/*
 * Holds one resolved usage aggregation and derives every total from its cells on demand. Cells are
 * split by their feature key into System Health Check cells and user-attributed cells. Each
 * subset, or all cells together, is summed with LlmUsageTally.of. tallyBy groups any cell list
 * under a chosen key. Nothing is cached, so each accessor filters the cells again.
 */
package com.calvitra.llmusage.report;

import com.calvitra.activitylog.dto.ActivityRangeDto;
import com.calvitra.llmusage.LlmUsageFeature;
import com.calvitra.llmusage.report.dto.LlmUsageSummaryResponseDto;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * A resolved aggregation: the range, the retention footnote, who asked, and one cell per
 * (user, feature, provider) that had usage in the range.
 *
 * <p>The cells are rolled up in memory into {@link LlmUsageTally} values, split into
 * user-attributed and System Health Check usage.
 */
public record LlmUsageReport(
        ActivityRangeDto range,
        String source,
        LlmUsageViewer viewer,
        LlmUsageSummaryResponseDto.RetentionDto retention,
        List<LlmUsageCell> cells) {

    public LlmUsageReport {
        // List.copyOf leaves the record unaffected by later changes to the caller's list. It
        // throws NullPointerException for a null list or a null element.
        cells = List.copyOf(cells);
    }

    public List<LlmUsageCell> attributedCells() {
        return cells.stream().filter(cell -> !isSystemHealth(cell)).toList();
    }

    public List<LlmUsageCell> systemHealthCells() {
        return cells.stream().filter(LlmUsageReport::isSystemHealth).toList();
    }

    public LlmUsageTally attributedTally() {
        return LlmUsageTally.of(attributedCells());
    }

    public LlmUsageTally systemHealthTally() {
        return LlmUsageTally.of(systemHealthCells());
    }

    /** The grand total over all cells. */
    public LlmUsageTally totalTally() {
        return LlmUsageTally.of(cells);
    }

    /** A tally per key, sorted by key. */
    public static SortedMap<String, LlmUsageTally> tallyBy(
            List<LlmUsageCell> cells, Function<LlmUsageCell, String> key) {
        SortedMap<String, LlmUsageTally> tallies = new TreeMap<>();
        // The first cell for a key is stored as is, and later cells with the same key are summed
        // in with plus. The TreeMap sorts keys naturally, so a null key throws.
        cells.forEach(cell -> tallies.merge(key.apply(cell), cell.tally(), LlmUsageTally::plus));
        return tallies;
    }

    private static boolean isSystemHealth(LlmUsageCell cell) {
        // The equals is called on the constant key, so a cell with a null feature counts as
        // attributed and never throws.
        return LlmUsageFeature.SYSTEM_HEALTH_CHECK.getKey().equals(cell.feature());
    }
}
