/*
 * Carries the anchor as one flat record with a nullable field for each possible key, so a single
 * shape serves every surface. With NON_NULL inclusion, JSON output omits the unset fields. The
 * factories fill the keys for the sentence and cell shapes and leave every other field null.
 */
package com.calvitra.comment.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Wire form of the anchor. Only the fields matching the target surface are populated:
 * {@code paragraphId} for a CaseShredder paragraph; {@code paragraphId} + {@code sentenceStartOffset}
 * for a CaseShredder sentence; {@code cellId} for a whole tabular cell; {@code cellId} +
 * {@code sentenceStartOffset} for a tabular cell sentence; {@code outlineItemId} for an outline
 * section; {@code name} + {@code paragraphIndex} + {@code location} for an acronym-outline row;
 * {@code sheetName} + {@code rawStartIndex} for a Results-grid row; {@code documentPosition} +
 * {@code ordinal} for a MatrixShredder hit.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ItemRefRequest(
        Integer paragraphId,
        Integer sentenceStartOffset,
        Integer outlineItemId,
        String name,
        Integer paragraphIndex,
        String location,
        String sheetName,
        Integer rawStartIndex,
        Integer documentPosition,
        Integer ordinal,
        Integer cellId
) {

    /** A CaseShredder sentence anchor (paragraph id + sentence start offset). */
    public static ItemRefRequest sentence(int paragraphId, int sentenceStartOffset) {
        // Arguments are positional in component order, so paragraphId fills the first slot and
        // sentenceStartOffset the second, with cellId last and null here.
        return new ItemRefRequest(paragraphId, sentenceStartOffset, null, null, null, null, null, null, null, null, null);
    }

    /** A whole tabular cell anchor by cell id. */
    public static ItemRefRequest cell(int cellId) {
        // Only the final slot, cellId, is set; paragraphId stays null, which is what separates
        // this from a paragraph anchor with the same number.
        return new ItemRefRequest(null, null, null, null, null, null, null, null, null, null, cellId);
    }

    /** A tabular cell-sentence anchor (cell id + sentence start offset). */
    public static ItemRefRequest cellSentence(int cellId, int sentenceStartOffset) {
        // Reuses the sentenceStartOffset slot of the paragraph sentence form; setting cellId
        // instead of paragraphId tells them apart, so cellSentence(4, 10) gives cellId 4 and
        // offset 10.
        return new ItemRefRequest(null, sentenceStartOffset, null, null, null, null, null, null, null, null, cellId);
    }
}
