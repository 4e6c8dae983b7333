/*
 * Creates WordParagraph objects numbered 1, 2, 3 and so on, and reports the number the next one
 * will receive.
 */
package com.calvitra.analysis.model.factory;

import com.calvitra.common.WordParagraph;

/**
 * Factory to create {@link WordParagraph} objects.
 */
public class WordParagraphFactory {

    /**
     * Starts at 1, so after three paragraphs have been created getParagraphCount returns 4, not 3.
     */
    private int index = 1;

    /**
     * Create and return a new {@link WordParagraph}.
     *
     * @return new {@link WordParagraph}.
     */
    public WordParagraph newInstance() {
        final var wordParagraph = new WordParagraph();
        wordParagraph.setIndex(index);
        index++;
        return wordParagraph;
    }

    /**
     * Return the index the next {@link WordParagraph} will be given (one more than the number created).
     *
     * @return int Next {@link WordParagraph} index.
     */
    public int getParagraphCount() {
        return index;
    }
}
