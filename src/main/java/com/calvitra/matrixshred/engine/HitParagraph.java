/*
 * Carries one matched paragraph or table cell to the code that shows hits: its index, text,
 * document location and term matches, plus a table position for cells shown with their row.
 */
package com.calvitra.matrixshred.engine;

import java.util.List;

/**
 * A paragraph with term matches, or a cell of a table row that has them. Cells kept with their row
 * carry their table position; {@code tableCell} is {@code null} otherwise.
 */
public record HitParagraph(int paragraphIndex, String text,
                           MatrixShredLocationTracker.ParagraphLocation location,
                           List<MatrixTermMatcher.TermMatch> matches,
                           TableCellPosition tableCell) {

    /**
     * For prose, and for cells of rows too large to show; both carry no table position.
     */
    public HitParagraph(int paragraphIndex, String text,
                        MatrixShredLocationTracker.ParagraphLocation location,
                        List<MatrixTermMatcher.TermMatch> matches) {
        this(paragraphIndex, text, location, matches, null);
    }
}
