/*
 * Flags result rows whose referenced detail-report container is no longer found in the workspace.
 * Rows are grouped by their detail so each distinct container is probed once. The detail's token
 * picks which repository lookup to run. A probe error or an unknown token counts as present, so
 * those rows are never flagged.
 */
package com.calvitra.targetref;

import com.calvitra.comment.enums.CommentSurface;
import com.calvitra.comment.repository.CommentResolverRepository;
import com.calvitra.matrixshred.repository.MatrixShredRunRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Reports which rows reference a detail-report container (via a {@link TargetRef.Detail}) that no
 * longer exists in the workspace — the detail counterpart of {@link TargetConfigPresence}.
 *
 * <p>One workspace-scoped repository probe per distinct referenced detail. Rows without a detail are
 * never probed, and {@link #isMissing} fails open.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class TargetDetailPresence {

    /**
     * These values are matched against the detail's token in isMissing. Any other token falls to
     * the default branch.
     */
    private static final String SHRED_REPORT = "shred-report";
    private static final String COMPARE_REPORT = "compare-report";
    private static final String COMPARE_EXCEL = "compare-excel";
    private static final String ACRONYM_REPORT = "acronym-report";
    private static final String OUTLINE_SECTION = "outline-section";
    private static final String OUTLINE = "outline";
    private static final String MATRIX_SHRED = "matrix-shred";

    private final CommentResolverRepository commentResolverRepository;
    private final MatrixShredRunRepository matrixShredRunRepository;

    /**
     * @param workspaceId        the workspace the requesting user is currently in
     * @param rows               the result rows (only detail-bearing refs are probed)
     * @return the row ids whose detail container is missing or not in this workspace
     */
    public Set<Long> findRowsWithMissingDetail(final int workspaceId, final List<TargetRow> rows) {
        // An empty grouping means no row carries a detail, and then no repository is called.
        final Map<TargetRef.Detail, List<Long>> rowIdsByDetail = groupByDetail(rows);
        if (rowIdsByDetail.isEmpty()) {
            return Set.of();
        }
        final Set<Long> missing = new HashSet<>();
        // Each distinct detail is probed once, and a positive result flags every row that shares
        // it.
        rowIdsByDetail.forEach((detail, rowIds) -> {
            if (isMissing(workspaceId, detail)) {
                missing.addAll(rowIds);
            }
        });
        return missing;
    }

    /** Buckets the detail-bearing rows by their shared detail so each container is probed once. */
    private Map<TargetRef.Detail, List<Long>> groupByDetail(final List<TargetRow> rows) {
        // A LinkedHashMap keeps first-seen order, so probes run in row order.
        final Map<TargetRef.Detail, List<Long>> rowIdsByDetail = new LinkedHashMap<>();
        for (final TargetRow row : rows) {
            // Rows whose ref yields no detail are skipped here and are therefore never flagged.
            TargetRef.detailOf(row.targetRef())
                    .ifPresent(detail -> rowIdsByDetail
                            .computeIfAbsent(detail, key -> new ArrayList<>())
                            .add(row.rowId()));
        }
        return rowIdsByDetail;
    }

    /**
     * Whether the detail's container is gone. Fails open: a probe error means "assume present".
     */
    private boolean isMissing(final int workspaceId, final TargetRef.Detail detail) {
        try {
            // Every lookup is scoped to the workspace, so a container in another workspace counts
            // as missing. Most cases treat an empty result as missing, while OUTLINE uses a
            // boolean existence check. Both compare tokens share the amendment lookup.
            return switch (detail.token()) {
                case SHRED_REPORT -> commentResolverRepository
                        .findShreddingContainer(detail.id(), workspaceId, CommentSurface.SHRED_PARAGRAPH).isEmpty();
                case COMPARE_REPORT, COMPARE_EXCEL -> commentResolverRepository
                        .findAmendmentContainer(detail.id(), workspaceId).isEmpty();
                case ACRONYM_REPORT -> commentResolverRepository
                        .findAcronymContainer(detail.id(), workspaceId).isEmpty();
                case OUTLINE_SECTION -> commentResolverRepository
                        .findOutlineContainer(detail.id(), workspaceId).isEmpty();
                case OUTLINE -> !commentResolverRepository.outlineExists(detail.id(), workspaceId);
                case MATRIX_SHRED -> matrixShredRunRepository
                        .findProgressRow(detail.id(), workspaceId).isEmpty();
                // Unknown token: fail open.
                default -> false;
            };
        } catch (Exception e) {
            // Any exception leaves the rows unflagged, matching the fail-open rule used for
            // unknown tokens.
            log.warn("Failed to check whether {} {} still exists in workspace={}",
                    detail.token(), detail.id(), workspaceId, e);
            return false;
        }
    }
}
