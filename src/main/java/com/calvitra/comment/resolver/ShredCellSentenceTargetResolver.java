/*
 * Checks and builds comment targets for one sentence inside a shredding-review grid cell.
 * resolveContainer finds the report container for the workspace and surface. resolve then uses
 * that container's id as the report id, reads the cell through ShredCells, and accepts the
 * sentence only when its offset is one of the cell's valid starts. describeAll works in the other
 * direction, turning stored sentence anchors back into cell-sentence item requests.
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

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Resolves grid-cell sentences - comments on one sentence inside one cell of the shredding review
 * grid. Registered for {@link CommentSurface#SHRED_CELL_SENTENCE}.
 *
 * <p>Refuses an offset that starts none of the cell's sentences.
 */
@Component
@RequiredArgsConstructor
public class ShredCellSentenceTargetResolver implements CommentTargetResolver {

    /**
     * Used here only for the container lookup; the cell and offset checks go through the row
     * reader.
     */
    private final CommentResolverRepository commentResolverRepository;
    /** Reads the cell together with its valid sentence start offsets. */
    private final ShredReviewRowReader shredReviewRowReader;

    @Override
    public CommentSurface surface() {
        return CommentSurface.SHRED_CELL_SENTENCE;
    }

    @Override
    public CommentContainer resolveContainer(final int containerId, final int workspaceId)
            throws ContainerNotFoundException {
        // An empty lookup for this id, workspace and surface becomes a ContainerNotFoundException
        // naming the surface and the id.
        return commentResolverRepository
                .findShreddingContainer(containerId, workspaceId, surface())
                .orElseThrow(() -> new ContainerNotFoundException(surface(), containerId));
    }

    @Override
    public CommentTarget resolve(final CommentContainer container, final ItemRef itemRef)
            throws ItemNotFoundException {
        // Any other ItemRef variant, or null, fails as not found; the pattern binding gives the
        // typed reference used below.
        if (!(itemRef instanceof ItemRef.ShredCellSentenceItemRef sentenceRef)) {
            throw new ItemNotFoundException("itemRef is not a shred cell sentence reference");
        }
        // The cell is read first, so a cell missing from the report fails with the cell message
        // before any offset is checked.
        final var cell =
                ShredCells.require(shredReviewRowReader, container.containerId(), sentenceRef.cellId());
        // The offset must match a sentence start exactly: with starts {0, 18, 40}, offset 18
        // passes while 19, inside the second sentence, is refused.
        if (!cell.validSentenceStarts().contains(sentenceRef.sentenceStartOffset())) {
            throw new ItemNotFoundException(
                    "No sentence starts at offset "
                            + sentenceRef.sentenceStartOffset()
                            + " in cell "
                            + sentenceRef.cellId());
        }
        // The anchor pairs the id of the row actually read with the requested offset, and the
        // label is taken from that same row.
        return new CommentTarget(
                container,
                sentenceRef,
                ShredAnchors.cellSentence(cell.id(), sentenceRef.sentenceStartOffset()),
                ShredLabels.cellSentence(cell));
    }

    @Override
    public Map<String, ItemRefRequest> describeAll(
            final CommentContainer container, final Collection<String> anchors) {
        // Anchors that parseSentence cannot read map to an empty Optional; readable ones become
        // cell-sentence requests built from the parsed item id and offset.
        return AnchorDescriptions.describe(
                surface(),
                anchors,
                anchor ->
                        ShredAnchors.parseSentence(anchor)
                                .map(
                                        sentence ->
                                                ItemRefRequest.cellSentence(
                                                        sentence.itemId(), sentence.sentenceStartOffset())));
    }
}
