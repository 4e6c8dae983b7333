/*
 * The caller must call flush after the last paragraph, or whatever is still buffered is never
 * emitted. accept and flush share the buffer list and the running character total, and flush
 * resets both. Each buffered paragraph is charged its length plus one separator, which overstates
 * the joined text by one character. For example, with maxChars 10, two 4-character paragraphs cost
 * 5 each; the second brings the total to exactly 10, which meets the bound and emits a batch whose
 * text is 9 characters.
 */
package com.calvitra.paragraphs;

import com.calvitra.proposaloutline.service.BatchBoundaryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Groups paragraphs, accepted one at a time, into {@link ParagraphBatch}es
 * bounded by a character budget and a paragraph count, handing each batch to
 * the consumer as a bound is reached. Paragraphs longer than the character
 * budget are split into chunks.
 */
public class ParagraphBatcher {

    private final int maxChars;
    private final int maxCount;
    private final Consumer<ParagraphBatch> consumer;

    private final List<Paragraph> buffer = new ArrayList<>();
    /**
     * Sum over the buffer of text length + 1; it is zero whenever the buffer is empty.
     */
    private int bufferedChars;

    public ParagraphBatcher(int maxChars, int maxCount, Consumer<ParagraphBatch> consumer) {
        this.maxChars = maxChars;
        this.maxCount = maxCount;
        this.consumer = consumer;
    }

    /**
     * Adds a paragraph, emitting a batch whenever a threshold is crossed. Blank
     * text is dropped.
     */
    public void accept(Paragraph paragraph) {
        if (paragraph.isBlank()) {
            return;
        }

        var text = paragraph.text();
        // A paragraph of exactly maxChars characters is not split. It costs maxChars + 1, so it is
        // buffered and then flushed on its own.
        if (text.length() > maxChars) {
            acceptOversized(paragraph, text);
            return;
        }
        // +1 for the newline separator joined between paragraphs of a batch.
        var costWithSeparator = text.length() + 1;

        // Flush first if this paragraph would push a non-empty buffer over the
        // budget.
        if (!buffer.isEmpty() && bufferedChars + costWithSeparator > maxChars) {
            flush();
        }

        buffer.add(paragraph);
        bufferedChars += costWithSeparator;

        flushIfBoundReached();
    }

    /**
     * Splits a paragraph longer than the budget into chunks cut by
     * {@link BatchBoundaryUtil#cutPoint}. Every chunk but the last is emitted as
     * its own batch; the last chunk starts a new buffer.
     */
    private void acceptOversized(Paragraph paragraph, String text) {
        // Emits pending paragraphs first so batches keep input order ahead of this paragraph's
        // chunks.
        flush();
        for (var start = 0; start < text.length(); ) {
            // The loop only moves forward if cutPoint returns an end greater than start.
            var end = BatchBoundaryUtil.cutPoint(text, start, maxChars);
            var chunk = text.substring(start, end);
            var chunkParagraph = withChunkText(paragraph, chunk);
            if (end >= text.length()) {
                // Last chunk: buffer it and let normal threshold logic emit it, so a
                // following short paragraph can ride in the same batch.
                buffer.add(chunkParagraph);
                // A plain assignment is correct here because the flush above emptied the buffer
                // and interior chunks never enter it.
                bufferedChars = chunk.length() + 1;
                // A final chunk of maxChars characters costs maxChars + 1 and is emitted at once;
                // a shorter one waits for more paragraphs.
                flushIfBoundReached();
                return;
            }
            // Interior chunk: always its own batch.
            consumer.accept(new ParagraphBatch(List.of(chunkParagraph)));
            start = end;
        }
    }

    private void flushIfBoundReached() {
        // Each chunk counts as one paragraph toward maxCount, the same as an unsplit paragraph.
        if (buffer.size() >= maxCount || bufferedChars >= maxChars) {
            flush();
        }
    }

    /**
     * Chunks keep the source paragraph's id, position and index, so several batches can report the
     * same startIndex and endIndex.
     */
    private static Paragraph withChunkText(Paragraph paragraph, String chunkText) {
        return new Paragraph(
                paragraph.id(),
                paragraph.position(),
                paragraph.index(),
                chunkText,
                paragraph.rawStats(),
                paragraph.tableId(),
                paragraph.tableRowIndex(),
                paragraph.tableCellIndex());
    }

    /**
     * Emits whatever is buffered as a final batch. Safe to call with an empty
     * buffer.
     */
    public void flush() {
        // Skipping an empty buffer keeps empty batches out, which ParagraphBatch.startIndex and
        // endIndex could not handle.
        if (buffer.isEmpty()) {
            return;
        }
        // The batch copies the buffer, so clearing it afterwards does not change what the consumer
        // received.
        consumer.accept(new ParagraphBatch(buffer));
        buffer.clear();
        bufferedChars = 0;
    }
}
