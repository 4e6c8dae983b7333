/*
 * Resolves comment targets on matrix shreds, where each item is one hit of a term in a document,
 * identified by the document's position and the hit's ordinal. resolve confirms the hit exists and
 * uses its term and document names for the label, while the anchor is built from the two numbers
 * alone. describeAll parses anchors back into those numbers without any database read.
 */
package com.calvitra.comment.resolver;

import com.calvitra.comment.anchor.MatrixShredHitAnchors;
import com.calvitra.comment.domain.CommentContainer;
import com.calvitra.comment.domain.CommentTarget;
import com.calvitra.comment.dto.ItemRef;
import com.calvitra.comment.dto.ItemRefRequest;
import com.calvitra.comment.enums.CommentSurface;
import com.calvitra.comment.exception.ContainerNotFoundException;
import com.calvitra.comment.exception.ItemNotFoundException;
import com.calvitra.comment.repository.CommentResolverRepository;
import com.calvitra.comment.resolver.label.MatrixShredLabels;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Backs the {@link CommentSurface#MATRIX_SHRED_HIT} surface: one per-document occurrence inside a
 * matrix shred. A reference carries the document position and the hit ordinal; the anchor is
 * shape-parsed back into those.
 */
@Component
@AllArgsConstructor
@Slf4j
public class MatrixShredHitTargetResolver implements CommentTargetResolver {

    /**
     * Separates document position from ordinal; parsing splits on its first occurrence.
     */
    private static final char ANCHOR_SEPARATOR = ':';

    private final CommentResolverRepository commentResolverRepository;

    @Override
    public CommentSurface surface() {
        return CommentSurface.MATRIX_SHRED_HIT;
    }

    @Override
    public CommentContainer resolveContainer(int containerId, int workspaceId)
            throws ContainerNotFoundException {
        return commentResolverRepository.findMatrixShredContainer(containerId, workspaceId)
                .orElseThrow(() -> new ContainerNotFoundException(surface(), containerId));
    }

    @Override
    public CommentTarget resolve(CommentContainer container, ItemRef itemRef)
            throws ItemNotFoundException {
        if (!(itemRef instanceof ItemRef.MatrixShredHitItemRef hitRef)) {
            throw new ItemNotFoundException("itemRef is not a matrix shred hit reference");
        }
        // A missing hit raises ItemNotFoundException naming the ordinal, the document position and
        // the shred id.
        CommentResolverRepository.MatrixShredHitRow hit = commentResolverRepository
                .findMatrixShredHit(container.containerId(), hitRef.documentPosition(), hitRef.ordinal())
                .orElseThrow(() -> new ItemNotFoundException(
                        "No hit " + hitRef.ordinal() + " in document " + hitRef.documentPosition()
                                + " of matrix shred " + container.containerId()));
        // The anchor comes only from the reference's numbers, and the stored names feed only the
        // label.
        return new CommentTarget(
                container,
                hitRef,
                MatrixShredHitAnchors.hit(hitRef.documentPosition(), hitRef.ordinal()),
                MatrixShredLabels.hit(hit.termName(), hit.documentName()));
    }

    @Override
    public Map<String, ItemRefRequest> describeAll(
            CommentContainer container, Collection<String> anchors) {
        // Anchors are not checked against the shred, so a well-formed anchor for a hit that is
        // gone is still described.
        Map<String, ItemRefRequest> described = new LinkedHashMap<>();
        for (String anchor : anchors) {
            Optional<ItemRefRequest> itemRef = toItemRef(anchor);
            if (itemRef.isPresent()) {
                described.put(anchor, itemRef.get());
            } else {
                log.warn("Ignoring unreadable {} anchor: {}", surface(), anchor);
            }
        }
        return described;
    }

    /**
     * Shape-parse a hit anchor back into a reference: split on the <em>first</em> {@code :}. Both
     * numbers must parse: a malformed anchor is absent, not guessed at.
     */
    private static Optional<ItemRefRequest> toItemRef(String anchor) {
        // For example, '3:7' gives document position 3 and ordinal 7. With '3:7:9' the ordinal
        // text is '7:9', which fails to parse and gives empty.
        int separator = anchor.indexOf(ANCHOR_SEPARATOR);
        // Rejects an anchor with no ':' (-1), an empty position (0), or an empty ordinal.
        if (separator <= 0 || separator == anchor.length() - 1) {
            return Optional.empty();
        }
        try {
            int documentPosition = Integer.parseInt(anchor.substring(0, separator));
            int ordinal = Integer.parseInt(anchor.substring(separator + 1));
            return Optional.of(new ItemRefRequest(
                    null, null, null, null, null, null, null, null, documentPosition, ordinal, null));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
