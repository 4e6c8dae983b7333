/*
 * Immutable value for one paragraph row. ParagraphProjection builds it, and ParagraphBatcher
 * copies it with shortened text when it splits an oversized paragraph into chunks.
 */
package com.calvitra.paragraphs;

/**
 * One paragraph read from a paragraph table.
 *
 * @param position       position assigned by the reader, counting up from the
 *                        start of the read that produced this paragraph.
 * @param index          the paragraph's stored index.
 * @param text           the paragraph text, or blank if none was found.
 * @param rawStats       the raw stored stats JSON; only non-null when the read
 *                        requested raw stats.
 * @param tableId        table this paragraph belongs to, or {@code null} if it is not
 *                        a table cell.
 * @param tableRowIndex  row index within {@code tableId}, or {@code null} if not a
 *                        table cell.
 * @param tableCellIndex cell index within its row, or {@code null} if not a table
 *                        cell.
 */
public record Paragraph(
        long id,
        int position,
        int index,
        String text,
        String rawStats,
        Integer tableId,
        Integer tableRowIndex,
        Integer tableCellIndex) {

    /**
     * Null text and whitespace-only text both count as blank. ParagraphBatcher drops such
     * paragraphs without emitting them.
     */
    public boolean isBlank() {
        return text == null || text.isBlank();
    }

    /**
     * Only tableId decides this; the row and cell indexes are not checked.
     */
    public boolean isTableCell() {
        return tableId != null;
    }
}
