/*
 * Turns a legacy report into a stored copy, starting from the legacy review view built by
 * `ShredLegacyReviewFallback`. It inserts that view's template as the report's copy, then reads
 * the copy back. The legacy marks are then rewritten against the ids minted for the copy. The
 * insert must come before the marks, because each mark is translated through the returned
 * `CopyIds`. `withOriginalRefs` is a separate static helper that maps error lists back onto the
 * change lists a caller submitted.
 */
package com.calvitra.nextgen.service.shredding.review;

import com.fasterxml.jackson.databind.node.IntNode;
import com.calvitra.nextgen.domain.shredding.ShredCellValue;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;
import com.calvitra.nextgen.domain.shredding.ShredReviewData;
import com.calvitra.nextgen.dto.shredding.ShredCellChange;
import com.calvitra.nextgen.dto.shredding.ShredColumnChange;
import com.calvitra.nextgen.dto.shredding.ShredReviewError;
import com.calvitra.nextgen.exception.ReportLockedException;
import com.calvitra.nextgen.repository.shredding.ShredReportCellValueRepository;
import com.calvitra.nextgen.repository.shredding.ShredReportTemplateRepository;
import com.calvitra.nextgen.service.shredding.ShredLegacyReviewFallback;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.exception.DataAccessException;
import org.springframework.stereotype.Service;

/// Materialises a legacy report's mutable template and legacy value layer by copying the legacy
/// review view.
@Service
@RequiredArgsConstructor
public class ShredCopyMaterialiser {

    /**
     * A total order on marks: item, then id, then sentence start with nulls first, then column id.
     * `writeLegacyMarks` sorts by it, so the batch goes to `upsert` in the same order whatever
     * order the source maps iterated in.
     */
    private static final Comparator<ShredCellValue> CELL_ORDER =
            Comparator.comparing((ShredCellValue cell) -> cell.key().item())
                    .thenComparingInt(cell -> cell.key().id())
                    .thenComparing(ShredCellValue::sentenceStart, Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparingInt(ShredCellValue::columnId);

    private static final String COPY_ALREADY_WRITTEN_MESSAGE =
            "This shredding report was saved by another request a moment ago; reload it and try again";

    private final ShredLegacyReviewFallback shredLegacyReviewFallback;
    private final ShredReportTemplateRepository shredReportTemplateRepository;
    private final ShredReportCellValueRepository shredReportCellValueRepository;

    /// Materialises the template copy for [reportId] and writes the legacy marks, attributed to
    /// [username]. Throws [ReportLockedException] when another request wrote the copy first.
    public Materialised materialise(final int workspaceId,
                                    final int reportId,
                                    final String username)
            throws ReportLockedException {
        // Marks and template both come from this one view, so the copy and its marks describe the
        // same data.
        final ShredReviewData shown = shredLegacyReviewFallback.build(workspaceId, reportId);

        final ShredReportTemplateRepository.CopyIds ids = insertCopyOnce(reportId, shown.template());
        // The copy is read back after insertion rather than built in memory; if no copy is found,
        // an `IllegalStateException` is thrown.
        final ShredReportTemplate copy = shredReportTemplateRepository.findByReportId(reportId)
                .orElseThrow(() -> new IllegalStateException("Template copy for shred report "
                        + reportId + " was not written"));

        writeLegacyMarks(shown, ids, username);
        // The mapping is built from the same `CopyIds` that translated the marks, so refs and
        // stored marks agree.
        return new Materialised(copy, ShredRefMapping.forCopy(ids.columnIds(), ids.groupIds(), ids.valueIds()));
    }

    /// A unique violation on insert means another request wrote the copy first; it surfaces as
    /// [ReportLockedException] so the caller can reload and retry.
    private ShredReportTemplateRepository.CopyIds insertCopyOnce(final int reportId, final ShredReportTemplate template)
            throws ReportLockedException {
        try {
            return shredReportTemplateRepository.insertCopy(reportId, template);
        } catch (final DataAccessException e) {
            // Any other data-access failure is rethrown unchanged.
            if (UniqueViolations.isUniqueViolation(e)) {
                throw new ReportLockedException(COPY_ALREADY_WRITTEN_MESSAGE);
            }
            throw e;
        }
    }

    /// Relabels [errors] with the original changes at the same index: cell errors carry the original
    /// cell change, other errors the ref of the original column change.
    public static List<ShredReviewError> withOriginalRefs(final List<ShredReviewError> errors,
                                                          final List<ShredColumnChange> originalColumnChanges,
                                                          final List<ShredCellChange> originalCellChanges) {
        // Each `error.index()` must be a valid position in the matching original list: the cell
        // changes for `CELL` errors, the column changes otherwise. An index outside it throws
        // `IndexOutOfBoundsException`.
        return errors.stream()
                .map(error -> error.kind() == ShredReviewError.Kind.CELL
                        ? ShredReviewError.cell(error.index(), error.code(),
                                originalCellChanges.get(error.index()))
                        : ShredReviewError.of(error.index(), error.kind(), error.code(),
                                ShredColumnChange.refOf(originalColumnChanges.get(error.index()))))
                .toList();
    }

    /// The materialised report: its fresh template copy and the refs minted into it.
    public record Materialised(ShredReportTemplate copy, ShredRefMapping mapping) {
    }

    private void writeLegacyMarks(final ShredReviewData shown,
                                  final ShredReportTemplateRepository.CopyIds ids,
                                  final String username) {
        final List<ShredCellValue> marks = new ArrayList<>();
        // `values` maps each row key to a map from source column id to value. Only int values are
        // translated, through `valueIds`.
        shown.values().forEach((key, valuesByColumn) -> valuesByColumn.forEach((sourceColumnId, value) -> {
            final Integer columnId = ids.columnIds().get(sourceColumnId);
            final Integer valueId = value.isInt()
                    ? ids.valueIds().get(value.intValue())
                    : null;
            // A mark is written only when both its column and its value have ids in the copy;
            // anything else is skipped. Example: source column 10 maps to 40 and value 3 maps to
            // 77, giving a mark of 77 in column 40.
            if (columnId != null && valueId != null) {
                marks.add(new ShredCellValue(columnId, key, IntNode.valueOf(valueId)));
            }
        }));

        shredReportCellValueRepository.upsert(marks.stream()
                .sorted(CELL_ORDER)
                .toList(), username);
    }
}
