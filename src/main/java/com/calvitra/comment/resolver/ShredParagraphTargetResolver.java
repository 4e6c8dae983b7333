/*
 * Checks and builds comment targets for a paragraph in the shredded-document view.
 * resolveContainer finds the report container for the workspace and surface. resolve then looks
 * the paragraph up within that report through the same repository and builds the anchor and label
 * from the stored paragraph. describeAll reads each anchor as a paragraph id without any further
 * lookup.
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

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Resolves document shred paragraphs - the scrollable shredded-document view. Registered for {@link
 * CommentSurface#SHRED_PARAGRAPH}.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ShredParagraphTargetResolver implements CommentTargetResolver {

    /**
     * Serves both the container lookup and the paragraph-in-report lookup.
     */
    private final CommentResolverRepository commentResolverRepository;

    @Override
    public CommentSurface surface() {
        return CommentSurface.SHRED_PARAGRAPH;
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
        // Any other ItemRef variant, or null, is refused as not found.
        if (!(itemRef instanceof ItemRef.ShredParagraphItemRef paragraphRef)) {
            throw new ItemNotFoundException("itemRef is not a shred paragraph reference");
        }
        // The lookup is keyed by both the paragraph id and the container's report id; an empty
        // result fails with a message naming both ids.
        final var paragraph =
                commentResolverRepository
                        .findParagraphInReport(paragraphRef.paragraphId(), container.containerId())
                        .orElseThrow(
                                () ->
                                        new ItemNotFoundException(
                                                "Paragraph "
                                                        + paragraphRef.paragraphId()
                                                        + " is not in shredding report "
                                                        + container.containerId()));
        // The anchor and label come from the stored paragraph rather than from the request.
        return new CommentTarget(
                container,
                paragraphRef,
                ShredAnchors.paragraph(paragraph.id()),
                ShredLabels.paragraph(paragraph));
    }

    @Override
    public Map<String, ItemRefRequest> describeAll(
            final CommentContainer container, final Collection<String> anchors) {
        // A LinkedHashMap keeps entries in the order the anchors are given, and a repeated anchor
        // just writes the same entry again.
        final Map<String, ItemRefRequest> described = new LinkedHashMap<>();
        for (final String anchor : anchors) {
            try {
                // The parsed id fills the first of the eleven constructor arguments and the rest
                // stay null, so anchor "15" maps to a request carrying 15 there.
                described.put(
                        anchor,
                        new ItemRefRequest(
                                Integer.parseInt(anchor), null, null, null, null, null, null, null, null,
                                null, null));
            } catch (NumberFormatException e) {
                // Anchors that are not a plain int, including values beyond the int range, are
                // logged and left out of the map instead of failing the whole batch.
                log.warn("Ignoring unreadable {} anchor: {}", surface(), anchor);
            }
        }
        return described;
    }
}
