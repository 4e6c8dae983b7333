/*
 * Checks a raw item reference from a request against the comment surface it belongs to, then
 * converts it to the matching typed ItemRef. parse rejects a missing surface or request and
 * dispatches to one method per surface. Each method checks that its own required fields are
 * present and in range, and that every field belonging to another surface is null. It throws
 * InvalidItemRefException at the first violation. The shared require helpers hold the range rules
 * and the grouped absence checks.
 */
package com.calvitra.comment.parser;

import com.calvitra.comment.dto.ItemRef;
import com.calvitra.comment.dto.ItemRefRequest;
import com.calvitra.comment.enums.CommentSurface;
import com.calvitra.comment.exception.InvalidItemRefException;

public final class ItemRefParser {

    private static final String PARAGRAPH_ID = "paragraphId";
    private static final String CELL_ID = "cellId";
    private static final String SENTENCE_START_OFFSET = "sentenceStartOffset";
    private static final String OUTLINE_ITEM_ID = "outlineItemId";
    private static final String NAME = "name";
    private static final String SHEET_NAME = "sheetName";
    private static final String RAW_START_INDEX = "rawStartIndex";
    private static final String DOCUMENT_POSITION = "documentPosition";
    private static final String ORDINAL = "ordinal";

    private ItemRefParser() {
        throw new IllegalStateException("Utility class");
    }

    public static ItemRef parse(CommentSurface surface, ItemRefRequest itemRefRequest)
            throws InvalidItemRefException {
        // These null checks come before the switch because switching on a null enum would throw
        // NullPointerException rather than the checked exception callers handle.
        if (surface == null) {
            throw new InvalidItemRefException("surface is required");
        }
        if (itemRefRequest == null) {
            throw new InvalidItemRefException("itemRef is required");
        }

        // The switch expression has no default, so the compiler requires a case for every
        // CommentSurface constant; adding a surface means adding a case and a parse method here.
        return switch (surface) {
            case SHRED_PARAGRAPH -> parseShredParagraph(itemRefRequest);
            case SHRED_SENTENCE -> parseShredSentence(itemRefRequest);
            case OUTLINE_SECTION -> parseOutlineSection(itemRefRequest);
            case ACRONYM_ENTRY -> parseAcronymEntry(itemRefRequest);
            case COMPARE_RESULT -> parseCompareResult(itemRefRequest);
            case MATRIX_SHRED_HIT -> parseMatrixShredHit(itemRefRequest);
            case SHRED_CELL -> parseShredCell(itemRefRequest);
            case SHRED_CELL_SENTENCE -> parseShredCellSentence(itemRefRequest);
        };
    }

    private static ItemRef parseShredParagraph(ItemRefRequest itemRefRequest)
            throws InvalidItemRefException {
        // Required fields are checked first. A request that both lacks its own field and carries a
        // foreign one therefore reports only the missing field. The acronym, compare and
        // matrix-hit helpers reject all of a family's fields in one call.
        requirePositive(itemRefRequest.paragraphId(), PARAGRAPH_ID);
        requireAbsent(itemRefRequest.cellId(), CELL_ID);
        requireAbsent(itemRefRequest.sentenceStartOffset(), SENTENCE_START_OFFSET);
        requireAbsent(itemRefRequest.outlineItemId(), OUTLINE_ITEM_ID);
        requireAcronymFieldsAbsent(itemRefRequest);
        requireCompareFieldsAbsent(itemRefRequest);
        requireMatrixShredHitFieldsAbsent(itemRefRequest);
        // By this point every field other than paragraphId is known to be null, so the record
        // carries only the validated id.
        return new ItemRef.ShredParagraphItemRef(itemRefRequest.paragraphId());
    }

    private static ItemRef parseShredSentence(ItemRefRequest itemRefRequest)
            throws InvalidItemRefException {
        requirePositive(itemRefRequest.paragraphId(), PARAGRAPH_ID);
        requireAbsent(itemRefRequest.cellId(), CELL_ID);
        // Unlike the ids, the sentence offset may be zero, so a sentence starting at the beginning
        // of its paragraph is accepted: offset 0 passes while paragraphId 0 fails.
        requireNonNegative(itemRefRequest.sentenceStartOffset(), SENTENCE_START_OFFSET);
        requireAbsent(itemRefRequest.outlineItemId(), OUTLINE_ITEM_ID);
        requireAcronymFieldsAbsent(itemRefRequest);
        requireCompareFieldsAbsent(itemRefRequest);
        requireMatrixShredHitFieldsAbsent(itemRefRequest);
        return new ItemRef.ShredSentenceItemRef(itemRefRequest.paragraphId(),
                itemRefRequest.sentenceStartOffset());
    }

    private static ItemRef parseShredCell(ItemRefRequest itemRefRequest)
            throws InvalidItemRefException {
        // A cell reference is the paragraph form with cellId in place of paragraphId; sending both
        // is rejected by the paragraphId absence check that follows.
        requirePositive(itemRefRequest.cellId(), CELL_ID);
        requireAbsent(itemRefRequest.paragraphId(), PARAGRAPH_ID);
        requireAbsent(itemRefRequest.sentenceStartOffset(), SENTENCE_START_OFFSET);
        requireAbsent(itemRefRequest.outlineItemId(), OUTLINE_ITEM_ID);
        requireAcronymFieldsAbsent(itemRefRequest);
        requireCompareFieldsAbsent(itemRefRequest);
        requireMatrixShredHitFieldsAbsent(itemRefRequest);
        return new ItemRef.ShredCellItemRef(itemRefRequest.cellId());
    }

    private static ItemRef parseShredCellSentence(ItemRefRequest itemRefRequest)
            throws InvalidItemRefException {
        requirePositive(itemRefRequest.cellId(), CELL_ID);
        requireAbsent(itemRefRequest.paragraphId(), PARAGRAPH_ID);
        requireNonNegative(itemRefRequest.sentenceStartOffset(), SENTENCE_START_OFFSET);
        requireAbsent(itemRefRequest.outlineItemId(), OUTLINE_ITEM_ID);
        requireAcronymFieldsAbsent(itemRefRequest);
        requireCompareFieldsAbsent(itemRefRequest);
        requireMatrixShredHitFieldsAbsent(itemRefRequest);
        return new ItemRef.ShredCellSentenceItemRef(itemRefRequest.cellId(),
                itemRefRequest.sentenceStartOffset());
    }

    /**
     * Outline sections are identified by outlineItemId alone, which must be positive; every shred,
     * acronym, compare and matrix field must be null.
     */
    private static ItemRef parseOutlineSection(ItemRefRequest itemRefRequest)
            throws InvalidItemRefException {
        requirePositive(itemRefRequest.outlineItemId(), OUTLINE_ITEM_ID);
        requireAbsent(itemRefRequest.paragraphId(), PARAGRAPH_ID);
        requireAbsent(itemRefRequest.cellId(), CELL_ID);
        requireAbsent(itemRefRequest.sentenceStartOffset(), SENTENCE_START_OFFSET);
        requireAcronymFieldsAbsent(itemRefRequest);
        requireCompareFieldsAbsent(itemRefRequest);
        requireMatrixShredHitFieldsAbsent(itemRefRequest);
        return new ItemRef.OutlineSectionItemRef(itemRefRequest.outlineItemId());
    }

    private static ItemRef parseAcronymEntry(ItemRefRequest itemRefRequest)
            throws InvalidItemRefException {
        // Only the name is mandatory for an acronym entry. paragraphIndex and location are passed
        // into the record unchecked and may be null or any value.
        if (itemRefRequest.name() == null || itemRefRequest.name().isBlank()) {
            throw new InvalidItemRefException("name is required");
        }
        requireAbsent(itemRefRequest.paragraphId(), PARAGRAPH_ID);
        requireAbsent(itemRefRequest.cellId(), CELL_ID);
        requireAbsent(itemRefRequest.sentenceStartOffset(), SENTENCE_START_OFFSET);
        requireAbsent(itemRefRequest.outlineItemId(), OUTLINE_ITEM_ID);
        requireCompareFieldsAbsent(itemRefRequest);
        requireMatrixShredHitFieldsAbsent(itemRefRequest);
        return new ItemRef.AcronymEntryItemRef(itemRefRequest.name(),
                itemRefRequest.paragraphIndex(), itemRefRequest.location());
    }

    private static ItemRef parseCompareResult(ItemRefRequest itemRefRequest)
            throws InvalidItemRefException {
        // A blank sheet name is rejected as well as a missing one, while rawStartIndex may be
        // zero.
        if (itemRefRequest.sheetName() == null || itemRefRequest.sheetName().isBlank()) {
            throw new InvalidItemRefException("sheetName is required");
        }
        requireNonNegative(itemRefRequest.rawStartIndex(), RAW_START_INDEX);
        requireAbsent(itemRefRequest.paragraphId(), PARAGRAPH_ID);
        requireAbsent(itemRefRequest.cellId(), CELL_ID);
        requireAbsent(itemRefRequest.sentenceStartOffset(), SENTENCE_START_OFFSET);
        requireAbsent(itemRefRequest.outlineItemId(), OUTLINE_ITEM_ID);
        requireAcronymFieldsAbsent(itemRefRequest);
        requireMatrixShredHitFieldsAbsent(itemRefRequest);
        return new ItemRef.CompareResultItemRef(itemRefRequest.sheetName(),
                itemRefRequest.rawStartIndex());
    }

    private static ItemRef parseMatrixShredHit(ItemRefRequest itemRefRequest)
            throws InvalidItemRefException {
        // Both matrix-hit values are positions rather than ids, so zero is allowed for each.
        requireNonNegative(itemRefRequest.documentPosition(), DOCUMENT_POSITION);
        requireNonNegative(itemRefRequest.ordinal(), ORDINAL);
        requireAbsent(itemRefRequest.paragraphId(), PARAGRAPH_ID);
        requireAbsent(itemRefRequest.cellId(), CELL_ID);
        requireAbsent(itemRefRequest.sentenceStartOffset(), SENTENCE_START_OFFSET);
        requireAbsent(itemRefRequest.outlineItemId(), OUTLINE_ITEM_ID);
        requireAcronymFieldsAbsent(itemRefRequest);
        requireCompareFieldsAbsent(itemRefRequest);
        return new ItemRef.MatrixShredHitItemRef(itemRefRequest.documentPosition(),
                itemRefRequest.ordinal());
    }

    /**
     * Groups the fields only a matrix-shred hit may carry, so every other surface can reject them
     * together.
     */
    private static void requireMatrixShredHitFieldsAbsent(ItemRefRequest itemRefRequest)
            throws InvalidItemRefException {
        requireAbsent(itemRefRequest.documentPosition(), DOCUMENT_POSITION);
        requireAbsent(itemRefRequest.ordinal(), ORDINAL);
    }

    private static void requireCompareFieldsAbsent(ItemRefRequest itemRefRequest)
            throws InvalidItemRefException {
        requireAbsent(itemRefRequest.sheetName(), SHEET_NAME);
        requireAbsent(itemRefRequest.rawStartIndex(), RAW_START_INDEX);
    }

    /**
     * Called by every surface except acronym entries, so name, paragraphIndex and location are
     * refused everywhere else.
     */
    private static void requireAcronymFieldsAbsent(ItemRefRequest itemRefRequest)
            throws InvalidItemRefException {
        requireAbsent(itemRefRequest.name(), NAME);
        requireAbsent(itemRefRequest.paragraphIndex(), "paragraphIndex");
        requireAbsent(itemRefRequest.location(), "location");
    }

    /**
     * Null counts as missing, and zero and negatives are rejected, so valid ids start at 1.
     */
    private static void requirePositive(Integer value, String field) throws InvalidItemRefException {
        if (value == null || value <= 0) {
            throw new InvalidItemRefException(field + " is required and must be positive");
        }
    }

    /**
     * Null counts as missing but zero is accepted, which suits offsets and positions that start at
     * 0.
     */
    private static void requireNonNegative(Integer value, String field) throws InvalidItemRefException {
        if (value == null || value < 0) {
            throw new InvalidItemRefException(field + " is required and must not be negative");
        }
    }

    /**
     * Any non-null value counts as supplied, including a blank string or zero, and the message
     * names the field that should not be there.
     */
    private static void requireAbsent(Object value, String field) throws InvalidItemRefException {
        if (value != null) {
            throw new InvalidItemRefException(field + " is not valid for this surface");
        }
    }
}
