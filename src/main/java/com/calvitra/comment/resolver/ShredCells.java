/*
 * Holds the cell lookup shared by the two grid-cell resolvers; each passes its container id as the
 * report id.
 */
package com.calvitra.comment.resolver;

import com.calvitra.comment.exception.ItemNotFoundException;
import com.calvitra.nextgen.domain.shredding.ShredReviewRow;
import com.calvitra.nextgen.service.shredding.review.ShredReviewRowReader;

import java.util.List;

/** Shared cell lookup for both per-cell surfaces (whole-cell and in-cell sentence). */
final class ShredCells {

    /**
     * Throws even when reached through reflection, so no instance is ever created.
     */
    private ShredCells() {
        throw new IllegalStateException("Utility class");
    }

    /** Reads one cell of the shredding report, failing when the report has no such cell. */
    static ShredReviewRow require(
            final ShredReviewRowReader shredReviewRowReader, final int reportId, final int cellId)
            throws ItemNotFoundException {
        // Reads a one-element batch and picks the entry keyed by cellId. A missing key yields
        // null, so cell 42 absent from report 7 fails with "Cell 42 is not in shredding report 7".
        final var cell = shredReviewRowReader.readCells(reportId, List.of(cellId)).get(cellId);
        if (cell == null) {
            throw new ItemNotFoundException("Cell " + cellId + " is not in shredding report " + reportId);
        }
        return cell;
    }
}
