/*
 * Indexes one sheet's merged regions so rows can be handled one at a time. Construction checks the
 * total cost, then splits regions into a per-row map and a list of tall regions. fill and
 * hasHorizontalMerge both look regions up through regionsAt. fill shares the anchorValues cache
 * across calls, so a region's value only propagates if its first row is filled before its later
 * rows.
 */
package com.calvitra.retrieval.excel;

import com.calvitra.retrieval.OversizedDocumentConversionException;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.poi.ss.util.CellRangeAddress;

/**
 * The merged regions of one sheet. Used to propagate a merged region's anchor value across the
 * columns it spans and to detect horizontal merges on a row. Short regions are indexed by every
 * row they cover; tall regions are kept in a separate list and checked against each row asked
 * about. Anchor values are cached per region once its first row has been seen.
 */
public final class ExcelMerges {

    /**
     * A merge is tall when it reaches at least this many rows beyond its first.
     */
    private static final int TALL_REGION_ROWS = 1_000;
    /**
     * Cost charged for a tall merge, which is not indexed per row.
     */
    static final long TALL_REGION_COST = 10_000L;
    /**
     * Total cost the merges may account for before indexing them is refused.
     */
    static final long MAX_MERGED_CELLS = 1_000_000L;

    /**
     * A short region covering n rows is added to n lists.
     */
    private final Map<Integer, List<CellRangeAddress>> regionsByRow = new HashMap<>();
    private final List<CellRangeAddress> tallRegions = new ArrayList<>();
    /**
     * Identity keys give two equal but distinct regions separate entries; regionsAt returns the
     * stored instances, so lookups always hit.
     */
    private final Map<CellRangeAddress, String> anchorValues = new IdentityHashMap<>();

    public ExcelMerges(List<CellRangeAddress> regions) {
        // Runs before indexing, so an oversized sheet is refused before any per-row lists are
        // built.
        rejectExcessiveMerges(regions);
        for (CellRangeAddress region : regions) {
            if (isTall(region)) {
                tallRegions.add(region);
                continue;
            }
            for (int row = region.getFirstRow(); row <= region.getLastRow(); row++) {
                regionsByRow.computeIfAbsent(row, r -> new ArrayList<>()).add(region);
            }
        }
    }

    /**
     * Rejects a sheet whose merges would be too costly to index. Short regions are charged their
     * cell count, tall regions a fixed cost.
     */
    private static void rejectExcessiveMerges(List<CellRangeAddress> regions) {
        long cost = 0;
        for (CellRangeAddress region : regions) {
            // A 10-row by 5-column short region costs 50. One hundred tall regions total exactly
            // 1,000,000, which passes; a 101st brings the cost to 1,010,000 and throws.
            cost += isTall(region) ? TALL_REGION_COST : region.getNumberOfCells();
            if (cost > MAX_MERGED_CELLS) {
                throw new OversizedDocumentConversionException("Sheet has too many merged cells to index");
            }
        }
    }

    private static boolean isTall(CellRangeAddress region) {
        // Rows 0 to 999 differ by 999, so that region is short; rows 0 to 1000 make it tall.
        return region.getLastRow() - region.getFirstRow() >= TALL_REGION_ROWS;
    }

    /**
     * The regions that reach a row holding data.
     */
    public static ExcelMerges overDataRows(List<CellRangeAddress> regions, BitSet rowsWithData) {
        return new ExcelMerges(regions.stream().filter(region -> spansDataRow(region, rowsWithData)).toList());
    }

    private static boolean spansDataRow(CellRangeAddress region, BitSet rowsWithData) {
        // nextSetBit gives the first data row at or after the region's first row, or -1 if there
        // is none. For rows 5 to 8 with data rows {2, 10}, it returns 10, so the region is
        // dropped.
        int firstDataRow = rowsWithData.nextSetBit(region.getFirstRow());
        return firstDataRow >= 0 && firstDataRow <= region.getLastRow();
    }

    public static ExcelMerges none() {
        return new ExcelMerges(List.of());
    }

    /**
     * Records a region's anchor value when its first row is seen and copies the cached value into
     * every empty column the region spans on this row.
     */
    public void fill(int rowIndex, SortedMap<Integer, String> cells) {
        for (CellRangeAddress region : regionsAt(rowIndex)) {
            // The value is cached only if the anchor column holds a cell on the region's first
            // row; otherwise the region never fills.
            if (rowIndex == region.getFirstRow() && cells.containsKey(region.getFirstColumn())) {
                anchorValues.put(region, cells.get(region.getFirstColumn()));
            }
            String value = anchorValues.get(region);
            if (value == null) {
                continue;
            }
            for (int col = region.getFirstColumn(); col <= region.getLastColumn(); col++) {
                // putIfAbsent keeps existing cells, including the anchor. For a region over
                // columns 2 to 4 with anchor "A", a later row {4:"x"} becomes {2:"A", 3:"A",
                // 4:"x"}.
                cells.putIfAbsent(col, value);
            }
        }
    }

    public boolean hasHorizontalMerge(int rowIndex, int firstCol, int lastCol) {
        // Only regions wider than one column that lie wholly inside firstCol..lastCol count; a
        // region crossing either edge does not.
        return regionsAt(rowIndex).stream()
                .anyMatch(region -> region.getLastColumn() > region.getFirstColumn()
                        && region.getFirstColumn() >= firstCol && region.getLastColumn() <= lastCol);
    }

    private List<CellRangeAddress> regionsAt(int rowIndex) {
        // A copy is made so that adding tall regions leaves the indexed list unchanged; tall
        // regions are scanned on every call.
        List<CellRangeAddress> regions = new ArrayList<>(regionsByRow.getOrDefault(rowIndex, List.of()));
        for (CellRangeAddress region : tallRegions) {
            if (rowIndex >= region.getFirstRow() && rowIndex <= region.getLastRow()) {
                regions.add(region);
            }
        }
        return regions;
    }
}
