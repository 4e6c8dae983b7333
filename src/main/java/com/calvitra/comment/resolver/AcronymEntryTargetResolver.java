/*
 * Resolves comment targets on acronym reports, where each commentable item is one row of the
 * report's parsed acronym table. Every call reloads the rows from the stored results JSON. resolve
 * turns a row key into the anchor that the rows produce for it. describeAll works the other way:
 * it derives every row's anchor and keeps the ones that were requested. An anchor whose row has
 * left the report is therefore simply missing from the result.
 */
package com.calvitra.comment.resolver;

import com.calvitra.acronym.AcronymTableRow;
import com.calvitra.comment.anchor.AcronymAnchors;
import com.calvitra.comment.anchor.AcronymRowKey;
import com.calvitra.comment.domain.CommentContainer;
import com.calvitra.comment.domain.CommentTarget;
import com.calvitra.comment.dto.ItemRef;
import com.calvitra.comment.dto.ItemRefRequest;
import com.calvitra.comment.enums.CommentSurface;
import com.calvitra.comment.exception.ContainerNotFoundException;
import com.calvitra.comment.exception.ItemNotFoundException;
import com.calvitra.comment.parser.AcronymResultsParser;
import com.calvitra.comment.repository.CommentResolverRepository;
import com.calvitra.comment.resolver.label.AcronymLabels;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Backs the {@link CommentSurface#ACRONYM_ENTRY} surface: one acronym table row. A reference
 * carries only the row key; resolution derives the anchor from the report's rows, so a reference
 * naming no row of the report does not resolve.
 */
@Component
@AllArgsConstructor
public class AcronymEntryTargetResolver implements CommentTargetResolver {

    private final CommentResolverRepository commentResolverRepository;
    private final AcronymResultsParser acronymResultsParser;

    @Override
    public CommentSurface surface() {
        return CommentSurface.ACRONYM_ENTRY;
    }

    /**
     * An empty repository lookup becomes ContainerNotFoundException, which names this surface and
     * the requested id.
     */
    @Override
    public CommentContainer resolveContainer(int containerId, int workspaceId)
            throws ContainerNotFoundException {
        return commentResolverRepository.findAcronymContainer(containerId, workspaceId)
                .orElseThrow(() -> new ContainerNotFoundException(surface(), containerId));
    }

    @Override
    public CommentTarget resolve(CommentContainer container, ItemRef itemRef)
            throws ItemNotFoundException {
        // A reference for any other surface is reported as a missing item, not as a type error.
        if (!(itemRef instanceof ItemRef.AcronymEntryItemRef acronymRef)) {
            throw new ItemNotFoundException("itemRef is not an acronym entry reference");
        }
        AcronymRowKey key = acronymRef.toRowKey();
        List<AcronymTableRow> rows = loadRows(container.containerId());
        // The anchor never comes from the caller. It exists only when the key matches a row in the
        // current results; otherwise ItemNotFoundException is thrown.
        String anchor = AcronymAnchors.anchorFor(rows, key)
                .orElseThrow(() -> new ItemNotFoundException(
                        "No acronym row matches " + key.name() + " in acronym report "
                                + container.containerId()));
        // The label is built from the key alone, not from the matched row.
        return new CommentTarget(container, acronymRef, anchor, AcronymLabels.entry(key));
    }

    @Override
    public Map<String, ItemRefRequest> describeAll(
            CommentContainer container, Collection<String> anchors) {
        // Returns early so an empty request never loads or parses the results JSON.
        if (anchors.isEmpty()) {
            return Map.of();
        }
        Map<String, ItemRefRequest> everyRowByAnchor = indexByAnchor(loadRows(container.containerId()));
        return retainRequested(everyRowByAnchor, anchors);
    }

    /** Load the report's acronym rows; a report with no stored results has no rows. */
    private List<AcronymTableRow> loadRows(int acronymReportId) {
        // Missing stored results give an empty list, so resolve then throws ItemNotFoundException
        // and describeAll returns an empty map.
        return commentResolverRepository.findAcronymResultsJson(acronymReportId)
                .map(acronymResultsParser::parseAcronyms)
                .orElseGet(List::of);
    }

    /** Every row, keyed by its derived anchor, with the row's identity expressed as an item-ref. */
    private static Map<String, ItemRefRequest> indexByAnchor(List<AcronymTableRow> rows) {
        // Anchors and rows are paired by index, which relies on anchorsFor returning one anchor
        // per row in row order. If two rows share an anchor, the later row's reference replaces
        // the earlier one.
        List<String> anchors = AcronymAnchors.anchorsFor(rows);
        Map<String, ItemRefRequest> byAnchor = new LinkedHashMap<>();
        for (int i = 0; i < anchors.size(); i++) {
            byAnchor.put(anchors.get(i), toItemRef(rows.get(i)));
        }
        return byAnchor;
    }

    /** Keep only the requested anchors that resolved to a real row; the rest are dropped. */
    private static Map<String, ItemRefRequest> retainRequested(
            Map<String, ItemRefRequest> byAnchor, Collection<String> anchors) {
        Map<String, ItemRefRequest> described = new LinkedHashMap<>();
        // The result follows the order of the requested anchors, and a repeated anchor appears
        // once.
        for (String anchor : anchors) {
            ItemRefRequest itemRef = byAnchor.get(anchor);
            if (itemRef != null) {
                described.put(anchor, itemRef);
            }
        }
        return described;
    }

    /** The acronym addressing of a row, carried by the identifying name plus the two location fields. */
    private static ItemRefRequest toItemRef(AcronymTableRow row) {
        // Only the name, paragraph index and location slots are filled; every other ItemRefRequest
        // slot stays null.
        return new ItemRefRequest(
                null, null, null, row.getName(), row.getParagraphIndex(), row.getLocation(),
                null, null, null, null, null);
    }
}
