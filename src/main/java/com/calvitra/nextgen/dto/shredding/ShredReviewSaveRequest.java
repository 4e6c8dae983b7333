/*
 * Carries a review save payload in one of two formats: the new one with column and cell changes,
 * or the legacy one with paragraph updates. Whether paragraphUpdates is null alone decides which
 * format is used. Lombok generates the accessors, and the derived checks are marked JsonIgnore so
 * they do not become JSON properties. The OrEmpty accessors allow null-safe iteration, and
 * toLegacyRequest passes the legacy part on as a ParagraphUpdateRequest.
 */
package com.calvitra.nextgen.dto.shredding;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvitra.nextgen.dto.ParagraphUpdateRequest;

import java.util.List;

import lombok.Data;

/**
 * Request body for a shred review save: column changes, cell changes and, in the legacy
 * format, paragraph updates.
 */
@Data
public class ShredReviewSaveRequest {
    /**
     * Read only by toLegacyRequest, which copies it into the legacy request.
     */
    private boolean byParagraph;
    private List<ShredColumnChange> columnChanges;
    private List<ShredCellChange> cellChanges;
    /** Non-null marks the legacy format. */
    private List<ParagraphUpdateRequest.ParagraphUpdate> paragraphUpdates;

    /**
     * Whether the payload uses the legacy paragraph-update format.
     */
    @JsonIgnore
    public boolean isLegacy() {
        // An empty paragraphUpdates list still counts as legacy; only null means the new format.
        return paragraphUpdates != null;
    }

    /**
     * Whether the legacy paragraph updates come together with column or cell changes.
     */
    @JsonIgnore
    public boolean isMixed() {
        // Empty change lists do not count, so a legacy payload with an empty columnChanges list is
        // not mixed.
        return isLegacy() && (hasAny(columnChanges) || hasAny(cellChanges));
    }

    public List<ShredColumnChange> columnChangesOrEmpty() {
        return columnChanges == null ? List.of() : columnChanges;
    }

    public List<ShredCellChange> cellChangesOrEmpty() {
        return cellChanges == null ? List.of() : cellChanges;
    }

    /**
     * Copies byParagraph and paragraphUpdates into a {@link ParagraphUpdateRequest}.
     */
    public ParagraphUpdateRequest toLegacyRequest() {
        ParagraphUpdateRequest legacy = new ParagraphUpdateRequest();
        legacy.setByParagraph(byParagraph);
        legacy.setParagraphUpdates(paragraphUpdates);
        return legacy;
    }

    private static boolean hasAny(List<?> changes) {
        return changes != null && !changes.isEmpty();
    }
}
