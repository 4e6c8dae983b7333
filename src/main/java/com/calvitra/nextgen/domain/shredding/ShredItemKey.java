/*
 * Keys a review value to a paragraph or a table cell, optionally narrowed to one sentence by its
 * sentence start. One id field holds either the paragraph id or the cell id, and item says which;
 * paragraphId() and cellId() return null for the other kind. Record equality lets it serve as a
 * map key.
 */
package com.calvitra.nextgen.domain.shredding;

import java.util.Objects;

/** Identifies the exact content item that owns a review value. */
public record ShredItemKey(ShredItemKey.Item item, int id, Integer sentenceStart) {
    public enum Item {
        PARAGRAPH,
        CELL
    }

    /**
     * Only item is checked; id and sentenceStart are accepted as given.
     */
    public ShredItemKey {
        Objects.requireNonNull(item, "item");
    }

    public static ShredItemKey paragraph(int paragraphId) {
        return new ShredItemKey(Item.PARAGRAPH, paragraphId, null);
    }

    public static ShredItemKey sentence(int paragraphId, int sentenceStart) {
        return new ShredItemKey(Item.PARAGRAPH, paragraphId, sentenceStart);
    }

    public static ShredItemKey cell(int cellId) {
        return new ShredItemKey(Item.CELL, cellId, null);
    }

    public static ShredItemKey cellSentence(int cellId, int sentenceStart) {
        return new ShredItemKey(Item.CELL, cellId, sentenceStart);
    }

    /**
     * A non-null cellId wins even if a paragraphId is also passed, so of(4, 9, null) gives a CELL
     * key with id 9. If both are null, it throws NullPointerException.
     */
    public static ShredItemKey of(Integer paragraphId, Integer cellId, Integer sentenceStart) {
        if (cellId != null) {
            return new ShredItemKey(Item.CELL, cellId, sentenceStart);
        }
        return new ShredItemKey(Item.PARAGRAPH, Objects.requireNonNull(paragraphId, "paragraphId"), sentenceStart);
    }

    public boolean isCell() {
        return item == Item.CELL;
    }

    public boolean isSentence() {
        return sentenceStart != null;
    }

    public Integer paragraphId() {
        return isCell() ? null : id;
    }

    public Integer cellId() {
        return isCell() ? id : null;
    }

    /**
     * Keeps the kind and id, so a sentence key maps back to its whole paragraph or cell.
     */
    public ShredItemKey withoutSentence() {
        return new ShredItemKey(item, id, null);
    }
}
