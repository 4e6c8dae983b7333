/*
 * Models the item a comment is anchored to as a closed set of records, one per CommentSurface
 * value, each holding only the keys that surface uses. Because the interface is sealed, a switch
 * over ItemRef can cover every kind without a default branch. Each record reports its surface as a
 * fixed constant, so the type alone decides the surface.
 */
package com.calvitra.comment.dto;

import com.calvitra.comment.anchor.AcronymRowKey;
import com.calvitra.comment.enums.CommentSurface;

public sealed interface ItemRef
        permits
        ItemRef.ShredParagraphItemRef,
        ItemRef.ShredSentenceItemRef,
        ItemRef.ShredCellItemRef,
        ItemRef.ShredCellSentenceItemRef,
        ItemRef.OutlineSectionItemRef,
        ItemRef.AcronymEntryItemRef,
        ItemRef.CompareResultItemRef,
        ItemRef.MatrixShredHitItemRef {

    /** The surface this item ref belongs to. */
    CommentSurface surface();

    /**
     * A paragraph id alone; the sentence form below pairs the same kind of id with a start offset.
     */
    record ShredParagraphItemRef(int paragraphId) implements ItemRef {
        public CommentSurface surface() { return CommentSurface.SHRED_PARAGRAPH; }
    }

    /**
     * Two sentences in one paragraph differ only by sentenceStartOffset; for example, (5, 0) and
     * (5, 42) are separate items.
     */
    record ShredSentenceItemRef(int paragraphId, int sentenceStartOffset) implements ItemRef {
        public CommentSurface surface() { return CommentSurface.SHRED_SENTENCE; }
    }

    /** A whole tabular cell anchored by its cell id. */
    record ShredCellItemRef(int cellId) implements ItemRef {
        public CommentSurface surface() { return CommentSurface.SHRED_CELL; }
    }

    /** A sentence inside a tabular cell, anchored by cell id + sentence start offset. */
    record ShredCellSentenceItemRef(int cellId, int sentenceStartOffset) implements ItemRef {
        public CommentSurface surface() { return CommentSurface.SHRED_CELL_SENTENCE; }
    }

    /** An outline section anchored by its outline item id. */
    record OutlineSectionItemRef(int outlineItemId) implements ItemRef {
        public CommentSurface surface() { return CommentSurface.OUTLINE_SECTION; }
    }

    /** An acronym-outline row keyed by {@code name}, {@code paragraphIndex} and {@code location}. */
    record AcronymEntryItemRef(String name, Integer paragraphIndex, String location) implements ItemRef {
        public CommentSurface surface() { return CommentSurface.ACRONYM_ENTRY; }

        /**
         * Builds a new AcronymRowKey on each call. paragraphIndex is a boxed Integer, so a null
         * value is passed on unchanged rather than unboxed.
         */
        public AcronymRowKey toRowKey() {
            return new AcronymRowKey(name, paragraphIndex, location);
        }
    }

    /** A Results-grid row anchored by its sheet name plus the row's {@code rawStartIndex}. */
    record CompareResultItemRef(String sheetName, int rawStartIndex) implements ItemRef {
        /**
         * rawStartIndex is a primitive int here, unlike the nullable wire field, so a built record
         * always has a row index.
         */
        public CommentSurface surface() { return CommentSurface.COMPARE_RESULT; }
    }

    /**
     * A MatrixShredder hit anchored by {@code documentPosition} plus {@code ordinal}, which tells apart hits that share
     * a position.
     */
    record MatrixShredHitItemRef(int documentPosition, int ordinal) implements ItemRef {
        /**
         * The ordinal alone separates hits at one position; for example, (120, 0) and (120, 1) are
         * two hits at position 120.
         */
        public CommentSurface surface() { return CommentSurface.MATRIX_SHRED_HIT; }
    }
}
