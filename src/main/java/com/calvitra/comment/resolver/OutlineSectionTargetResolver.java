/*
 * Resolves comment targets on proposal outlines, where the container is a single outline item and
 * the only commentable item in it is that same item. resolve requires the reference to name the
 * container's own item, then reads the section title for the label. describeAll maps section
 * anchors back to outline item ids through OutlineAnchors.
 */
package com.calvitra.comment.resolver;

import com.calvitra.comment.anchor.OutlineAnchors;
import com.calvitra.comment.domain.CommentContainer;
import com.calvitra.comment.domain.CommentTarget;
import com.calvitra.comment.dto.ItemRef;
import com.calvitra.comment.dto.ItemRefRequest;
import com.calvitra.comment.enums.CommentSurface;
import com.calvitra.comment.exception.ContainerNotFoundException;
import com.calvitra.comment.exception.ItemNotFoundException;
import com.calvitra.comment.repository.CommentResolverRepository;
import com.calvitra.comment.resolver.label.OutlineLabels;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Backs the {@link CommentSurface#OUTLINE_SECTION} surface: one proposal outline section, which is
 * itself the container. A reference carries just the outline item, which must be the requested
 * container, so a foreign section id cannot resolve under this container.
 */
@Component
@AllArgsConstructor
@Slf4j
public class OutlineSectionTargetResolver implements CommentTargetResolver {

    private final CommentResolverRepository commentResolverRepository;

    @Override
    public CommentSurface surface() {
        return CommentSurface.OUTLINE_SECTION;
    }

    @Override
    public CommentContainer resolveContainer(int containerId, int workspaceId)
            throws ContainerNotFoundException {
        return commentResolverRepository.findOutlineContainer(containerId, workspaceId)
                .orElseThrow(() -> new ContainerNotFoundException(surface(), containerId));
    }

    @Override
    public CommentTarget resolve(CommentContainer container, ItemRef itemRef)
            throws ItemNotFoundException {
        // A reference for another surface is reported as a missing item.
        if (!(itemRef instanceof ItemRef.OutlineSectionItemRef sectionRef)) {
            throw new ItemNotFoundException("itemRef is not an outline section reference");
        }
        // For example, container 12 with a reference to item 15 fails here, before any title
        // lookup, even if item 15 exists.
        if (sectionRef.outlineItemId() != container.containerId()) {
            throw new ItemNotFoundException("Outline item " + sectionRef.outlineItemId()
                    + " is not container " + container.containerId());
        }
        // The title is read by item id alone. Workspace scoping comes from the container, and this
        // id was just checked against it.
        String title = commentResolverRepository.findOutlineSectionTitle(sectionRef.outlineItemId())
                .orElseThrow(() -> new ItemNotFoundException(
                        "No outline item " + sectionRef.outlineItemId()));
        // The anchor is built from the item id and the label from the stored title.
        return new CommentTarget(
                container,
                sectionRef,
                OutlineAnchors.section(sectionRef.outlineItemId()),
                OutlineLabels.section(title));
    }

    @Override
    public Map<String, ItemRefRequest> describeAll(
            CommentContainer container, Collection<String> anchors) {
        // Only the anchor's shape is checked; the parsed item id is not compared with the
        // container here.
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

    /** Shape-parse a section anchor back into a reference; a non-section anchor is absent. */
    private static Optional<ItemRefRequest> toItemRef(String anchor) {
        // The parsed id goes into the third ItemRefRequest slot, and every other slot stays null.
        return OutlineAnchors.sectionId(anchor)
                .map(outlineItemId -> new ItemRefRequest(
                        null, null, outlineItemId, null, null, null, null, null, null, null, null));
    }
}
