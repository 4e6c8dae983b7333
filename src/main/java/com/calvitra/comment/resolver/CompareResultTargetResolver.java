/*
 * Resolves comment targets on amendment reports, where each item is one compared row identified by
 * sheet name and raw start index. resolve fetches that row's JSON, parses it only to build the
 * label, and rebuilds the anchor from the reference. describeAll runs the reverse: it splits each
 * anchor string into sheet and index without reading the database.
 */
package com.calvitra.comment.resolver;

import com.calvitra.comment.anchor.CompareAnchors;
import com.calvitra.comment.domain.CommentContainer;
import com.calvitra.comment.domain.CommentTarget;
import com.calvitra.comment.dto.ItemRef;
import com.calvitra.comment.dto.ItemRefRequest;
import com.calvitra.comment.enums.CommentSurface;
import com.calvitra.comment.exception.ContainerNotFoundException;
import com.calvitra.comment.exception.ItemNotFoundException;
import com.calvitra.comment.parser.CompareResultsParser;
import com.calvitra.comment.repository.CommentResolverRepository;
import com.calvitra.comment.resolver.label.CompareLabels;
import com.calvitra.terms.ComparedParagraphInfo;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Backs the {@link CommentSurface#COMPARE_RESULT} surface: one compare result row. A reference
 * carries the result sheet and the row's raw start index; the anchor is shape-parsed back into
 * those.
 */
@Component
@AllArgsConstructor
@Slf4j
public class CompareResultTargetResolver implements CommentTargetResolver {

    /**
     * Joins sheet name and index in an anchor; parsing splits on its last occurrence.
     */
    private static final char ANCHOR_SEPARATOR = '#';

    private final CommentResolverRepository commentResolverRepository;
    private final CompareResultsParser compareResultsParser;

    @Override
    public CommentSurface surface() {
        return CommentSurface.COMPARE_RESULT;
    }

    @Override
    public CommentContainer resolveContainer(int containerId, int workspaceId)
            throws ContainerNotFoundException {
        return commentResolverRepository.findAmendmentContainer(containerId, workspaceId)
                .orElseThrow(() -> new ContainerNotFoundException(surface(), containerId));
    }

    @Override
    public CommentTarget resolve(CommentContainer container, ItemRef itemRef)
            throws ItemNotFoundException {
        // A reference for another surface is reported as a missing item.
        if (!(itemRef instanceof ItemRef.CompareResultItemRef compareRef)) {
            throw new ItemNotFoundException("itemRef is not a compare result reference");
        }
        // Fails when the report has no row at that sheet and index, so a comment can attach only
        // to an existing row.
        String rowJson = commentResolverRepository.findCompareRowJson(
                        container.containerId(), compareRef.sheetName(), compareRef.rawStartIndex())
                .orElseThrow(() -> new ItemNotFoundException(
                        "No compare row at index " + compareRef.rawStartIndex() + " on sheet "
                                + compareRef.sheetName() + " of amendment report "
                                + container.containerId()));
        // The parsed row feeds only the label. The anchor depends on the reference alone, so it
        // stays the same if the row's content changes.
        ComparedParagraphInfo row = compareResultsParser.parseRow(rowJson);
        return new CommentTarget(
                container,
                compareRef,
                CompareAnchors.result(compareRef.sheetName(), compareRef.rawStartIndex()),
                CompareLabels.result(compareRef.sheetName(), compareRef.rawStartIndex(), row));
    }

    @Override
    public Map<String, ItemRefRequest> describeAll(
            CommentContainer container, Collection<String> anchors) {
        // Anchors are not checked against the report, so a well-formed anchor is described even
        // when its row is gone.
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
     * Shape-parse a result anchor back into a reference: split on the <em>last</em> {@code #} so a
     * hash in the sheet name survives.
     */
    private static Optional<ItemRefRequest> toItemRef(String anchor) {
        // For example, 'Q#1#42' gives sheet 'Q#1' and index 42.
        int separator = anchor.lastIndexOf(ANCHOR_SEPARATOR);
        // Rejects an anchor with no separator (-1), an empty sheet name (0), or nothing after a
        // trailing '#'.
        if (separator <= 0 || separator == anchor.length() - 1) {
            return Optional.empty();
        }
        try {
            String sheetName = anchor.substring(0, separator);
            // A non-numeric or out-of-int-range index throws NumberFormatException, which is
            // caught below and gives empty; a signed value such as '-3' still parses.
            int rawStartIndex = Integer.parseInt(anchor.substring(separator + 1));
            return Optional.of(new ItemRefRequest(
                    null, null, null, null, null, null, sheetName, rawStartIndex, null, null, null));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
