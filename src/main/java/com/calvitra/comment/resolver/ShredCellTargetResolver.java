/*
 * Checks and builds comment targets for a whole shredding-review grid cell. resolveContainer finds
 * the report container for the workspace and surface. resolve uses that container's id as the
 * report id and reads the cell through ShredCells. describeAll reads stored anchors, which are
 * plain cell ids, back into cell item requests.
 */
package com.calvitra.comment.resolver;

import com.calvitra.comment.anchor.ShredAnchors;
import com.calvitra.comment.domain.CommentContainer;
import com.calvitra.comment.domain.CommentTarget;
import com.calvitra.comment.dto.ItemRef;
import com.calvitra.comment.dto.ItemRefRequest;
import com.calvitra.comment.enums.CommentSurface;
import com.calvitra.comment.exception.ContainerNotFoundException;
import com.calvitra.comment.exception.ItemNotFoundException;
import com.calvitra.comment.repository.CommentResolverRepository;
import com.calvitra.comment.resolver.label.ShredLabels;
import com.calvitra.nextgen.service.shredding.review.ShredReviewRowReader;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Resolves grid cells - comments on one cell of the shredding review grid. Registered for {@link
 * CommentSurface#SHRED_CELL}.
 */
@Component
@RequiredArgsConstructor
public class ShredCellTargetResolver implements CommentTargetResolver {

    /**
     * Used here only for the container lookup.
     */
    private final CommentResolverRepository commentResolverRepository;
    /** Reads the commented cell of the report. */
    private final ShredReviewRowReader shredReviewRowReader;

    @Override
    public CommentSurface surface() {
        return CommentSurface.SHRED_CELL;
    }

    @Override
    public CommentContainer resolveContainer(final int containerId, final int workspaceId)
            throws ContainerNotFoundException {
        return commentResolverRepository
                .findShreddingContainer(containerId, workspaceId, surface())
                .orElseThrow(() -> new ContainerNotFoundException(surface(), containerId));
    }

    @Override
    public CommentTarget resolve(final CommentContainer container, final ItemRef itemRef)
            throws ItemNotFoundException {
        // Any other ItemRef variant, or null, is refused as not found.
        if (!(itemRef instanceof ItemRef.ShredCellItemRef cellRef)) {
            throw new ItemNotFoundException("itemRef is not a shred cell reference");
        }
        // Fails with ItemNotFoundException when the report has no such cell; the anchor below uses
        // the id of the row that was read.
        final var cell =
                ShredCells.require(shredReviewRowReader, container.containerId(), cellRef.cellId());
        return new CommentTarget(
                container, cellRef, ShredAnchors.cell(cell.id()), ShredLabels.cell(cell));
    }

    @Override
    public Map<String, ItemRefRequest> describeAll(
            final CommentContainer container, final Collection<String> anchors) {
        return AnchorDescriptions.describe(surface(), anchors, ShredCellTargetResolver::toItemRef);
    }

    /**
     * Reads an anchor as a decimal int cell id: "42" gives cell 42. Both "42x" and a value past
     * the int range, such as "3000000000", throw NumberFormatException and yield an empty
     * Optional.
     */
    private static Optional<ItemRefRequest> toItemRef(final String anchor) {
        try {
            return Optional.of(ItemRefRequest.cell(Integer.parseInt(anchor)));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
