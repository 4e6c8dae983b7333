/*
 * Checks and builds comment targets for one sentence of a paragraph in the shredded-document view.
 * resolveContainer finds the report container for the workspace and surface. resolve then checks,
 * in order, that the paragraph is in that report and that a sentence starts at the given offset,
 * both through the repository, before it builds the anchor and label. describeAll parses stored
 * sentence anchors back into sentence item requests.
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
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Resolves document shred sentences - comments on one sentence of a shredded-document paragraph.
 * Registered for {@link CommentSurface#SHRED_SENTENCE}.
 *
 * <p>Refuses a paragraph that is not in the container's report and an offset that is not the start
 * of one of the paragraph's sentences.
 */
@Component
@RequiredArgsConstructor
public class ShredSentenceTargetResolver implements CommentTargetResolver {

    /**
     * Handles the container lookup, the paragraph lookup and the sentence-offset check.
     */
    private final CommentResolverRepository commentResolverRepository;

    @Override
    public CommentSurface surface() {
        return CommentSurface.SHRED_SENTENCE;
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
        if (!(itemRef instanceof ItemRef.ShredSentenceItemRef sentenceRef)) {
            throw new ItemNotFoundException("itemRef is not a shred sentence reference");
        }
        // This runs before the offset check, so a paragraph missing from the report fails with the
        // paragraph message; the row that is found is kept for the label.
        final var paragraph =
                commentResolverRepository
                        .findParagraphInReport(sentenceRef.paragraphId(), container.containerId())
                        .orElseThrow(
                                () ->
                                        new ItemNotFoundException(
                                                "Paragraph "
                                                        + sentenceRef.paragraphId()
                                                        + " is not in shredding report "
                                                        + container.containerId()));
        // The offset is checked against this paragraph in this report and must be an exact
        // sentence start, such as 0 or 57 when those begin sentences, not a position inside a
        // sentence.
        if (!commentResolverRepository.sentenceOffsetExists(
                sentenceRef.paragraphId(),
                container.containerId(),
                sentenceRef.sentenceStartOffset())) {
            throw new ItemNotFoundException(
                    "No sentence starts at offset "
                            + sentenceRef.sentenceStartOffset()
                            + " in paragraph "
                            + sentenceRef.paragraphId());
        }
        // The anchor is built from the requested paragraph id and offset, which the two checks
        // above have just confirmed, while the label comes from the stored paragraph.
        return new CommentTarget(
                container,
                sentenceRef,
                ShredAnchors.sentence(sentenceRef.paragraphId(), sentenceRef.sentenceStartOffset()),
                ShredLabels.sentence(paragraph));
    }

    @Override
    public Map<String, ItemRefRequest> describeAll(
            final CommentContainer container, final Collection<String> anchors) {
        // Unreadable anchors map to an empty Optional; readable ones give sentence requests built
        // from the parsed item id and offset.
        return AnchorDescriptions.describe(
                surface(),
                anchors,
                anchor ->
                        ShredAnchors.parseSentence(anchor)
                                .map(
                                        sentence ->
                                                ItemRefRequest.sentence(
                                                        sentence.itemId(), sentence.sentenceStartOffset())));
    }
}
