/*
 * Built once per export by of(), which maps category and term indexes to their names, checks the
 * ticked pairs against the run's placements and groups them into a map from each term to its
 * ticked categories. The export job asks termIndexes which terms to query, then calls rowsFor for
 * every fetched hit; expectedRows reads the same map to predict how many rows a document will give
 * from its per-term hit counts. None of the maps is changed after construction.
 */
package com.calvitra.matrixshred.export;

import com.calvitra.matrixshred.dto.MatrixShredResultResponse;
import com.calvitra.matrixshred.repository.MatrixShredHitsRepository;
import com.calvitra.matrixshred.service.MatrixShredHitText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Turns the ticked placements of a run into the rows of each exported hit - one row per ticked placement
 * a term hit falls in. A term ticked in no category exports no rows at all.
 *
 * <p>When no ticked placements are given, every placement of the run is exported.
 */
public final class MatrixShredExportRows {

    /**
     * A missing index gives a null name, which the workbook writer writes as a blank cell.
     */
    private final Map<Integer, String> categoryNames;
    private final Map<Integer, String> termNames;
    // The categories each term is ticked in, ascending, so a hit's rows always come in the same order.
    private final Map<Integer, List<Integer>> tickedCategoriesByTerm;

    /**
     * @param highlightStart Start of the matched span within {@code content}, inclusive.
     * @param highlightEnd   End of the matched span within {@code content}, exclusive.
     */
    public record ExportRow(String category, String term, String location, String ref, String content,
                            int highlightStart, int highlightEnd) {
    }

    /**
     * Equality covers both indexes, so a pair ticked twice collapses to one key and still gives
     * only one row per hit.
     */
    private record PlacementKey(int categoryIndex, int termIndex) {
    }

    private MatrixShredExportRows(Map<Integer, String> categoryNames, Map<Integer, String> termNames,
                                  Map<Integer, List<Integer>> tickedCategoriesByTerm) {
        this.categoryNames = categoryNames;
        this.termNames = termNames;
        this.tickedCategoriesByTerm = tickedCategoriesByTerm;
    }

    /**
     * @param placements       The run's placements - the fallback when nothing is ticked.
     * @param tickedPlacements The ticked placements as [categoryIndex, termIndex] pairs. Null or empty means
     *                         every placement of the run is exported; a malformed pair or one that is not a
     *                         placement of the run fails with an {@link IllegalArgumentException}.
     */
    public static MatrixShredExportRows of(List<MatrixShredResultResponse.Category> categories,
                                           List<MatrixShredResultResponse.Term> terms,
                                           List<MatrixShredResultResponse.Placement> placements,
                                           List<List<Integer>> tickedPlacements) {
        Map<Integer, String> categoryNames = new HashMap<>();
        // If two categories share an index, the later one's name wins.
        categories.forEach(category -> categoryNames.put(category.index(), category.name()));

        Map<Integer, String> termNames = new HashMap<>();
        terms.forEach(term -> termNames.put(term.index(), term.name()));

        Set<PlacementKey> snapshot = new HashSet<>();
        placements.forEach(placement ->
            snapshot.add(new PlacementKey(placement.categoryIndex(), placement.termIndex())));

        // With nothing ticked the run's own placements are used unchanged, so every placement
        // gives rows.
        Set<PlacementKey> ticked = tickedPlacements == null || tickedPlacements.isEmpty()
            ? snapshot
            : validTicks(tickedPlacements, snapshot);

        // The TreeMap keeps terms ascending, and sorting by category before grouping keeps each
        // list ascending: ticks (3,7), (1,7), (2,5) give {5: [2], 7: [1, 3]}.
        Map<Integer, List<Integer>> tickedCategoriesByTerm = new TreeMap<>();
        ticked.stream()
            .sorted(Comparator.comparingInt(PlacementKey::categoryIndex))
            .forEach(placement -> tickedCategoriesByTerm
                .computeIfAbsent(placement.termIndex(), term -> new ArrayList<>())
                .add(placement.categoryIndex()));

        return new MatrixShredExportRows(categoryNames, termNames, tickedCategoriesByTerm);
    }

    /** The terms to fetch hits for. */
    public List<Integer> termIndexes() {
        // Ascending, as the map is a TreeMap; the returned list is unmodifiable.
        return List.copyOf(tickedCategoriesByTerm.keySet());
    }

    public List<ExportRow> rowsFor(MatrixShredHitsRepository.StoredHit hit, MatrixShredHitText.Content content) {
        // A hit whose term has no ticked category gives an empty list and so no rows.
        List<Integer> categoryIndexes = tickedCategoriesByTerm.getOrDefault(hit.termIndex(), List.of());
        List<ExportRow> rows = new ArrayList<>(categoryIndexes.size());
        for (int categoryIndex : categoryIndexes) {
            // Every row of one hit shares the content text and highlight span; only the category
            // differs.
            rows.add(new ExportRow(
                categoryNames.get(categoryIndex), termNames.get(hit.termIndex()),
                hit.location(), hit.sectionRef(), content.text(),
                content.start(), content.end()));
        }
        return rows;
    }

    /** How many rows a document with the given hit counts will export. */
    public long expectedRows(List<MatrixShredResultResponse.Count> countsOfDocument) {
        long total = 0;
        for (MatrixShredResultResponse.Count count : countsOfDocument) {
            // The cast keeps the product in long arithmetic; a count of 3 for a term ticked in 2
            // categories adds 6 rows.
            total += (long) count.count() * tickedCategoriesByTerm.getOrDefault(count.termIndex(), List.of()).size();
        }
        return total;
    }

    /** Rejects malformed pairs and placements that are not part of the run. */
    private static Set<PlacementKey> validTicks(List<List<Integer>> tickedPlacements,
                                                Set<PlacementKey> snapshot) {
        Set<PlacementKey> ticked = new HashSet<>();
        for (List<Integer> pair : tickedPlacements) {
            // Checked before the key is built, since building it from a null element would fail on
            // unboxing instead of with this message.
            if (pair == null || pair.size() != 2 || pair.get(0) == null || pair.get(1) == null) {
                throw new IllegalArgumentException("Each ticked placement must be [categoryIndex, termIndex].");
            }
            PlacementKey placement = new PlacementKey(pair.get(0), pair.get(1));
            // The first pair not in the run fails the whole call; no partial set is returned.
            if (!snapshot.contains(placement)) {
                throw new IllegalArgumentException("Placement [" + placement.categoryIndex() + ", "
                    + placement.termIndex() + "] is not part of this Matrix Shred.");
            }
            ticked.add(placement);
        }
        return ticked;
    }
}
