/*
 * Follows the headings of a document while its paragraphs are analysed in order: a paragraph with
 * a heading level opens a new heading, and the word and sentence counts that follow are added to
 * the open heading until the next one. Section sizes are worked out once all paragraphs are known.
 */
package com.calvitra.analysis.stats;

import com.calvitra.entity.Heading;

import java.util.ArrayList;
import java.util.List;

public class HeadingTracker {

    private final List<Heading> headings = new ArrayList<>();
    private Heading current;

    /**
     * Opens a new heading when headingLevel is positive; the title falls back to the paragraph
     * text. Paragraphs without a level belong to the open heading.
     */
    public void track(int headingLevel, String headingTitle, String text, int paragraphIndex, int symbolId) {
        if (headingLevel <= 0) {
            return;
        }
        Heading heading = new Heading();
        heading.setLevel(headingLevel);
        heading.setHeading(headingTitle != null && !headingTitle.isBlank() ? headingTitle : text);
        heading.setText(text);
        heading.setParagraph(paragraphIndex);
        heading.setSymbolId(symbolId);
        headings.add(heading);
        current = heading;
    }

    public void addWordCount(int words) {
        if (current != null) {
            current.setWordCount(current.getWordCount() + words);
        }
    }

    public void addSentenceToCurrentHeading(int wordCount, int syllableCount, boolean passive, int lixLongWordCount) {
        if (current == null) {
            return;
        }
        current.setSentenceCount(current.getSentenceCount() + 1);
        current.setSyllableCount(current.getSyllableCount() + syllableCount);
        current.setLixLongWordCount(current.getLixLongWordCount() + lixLongWordCount);
        if (passive) {
            current.setPassiveSentenceCount(current.getPassiveSentenceCount() + 1);
        }
    }

    /**
     * Each heading's size is the number of paragraphs from it up to the next heading; the last runs
     * to the end of the document. Workbook rows and paragraphs are both counted from 1, so the
     * last one is paragraphCount itself.
     */
    public void calculateHeadingSizes(int paragraphCount, boolean isExcel) {
        int end = paragraphCount + 1;
        for (int i = 0; i < headings.size(); i++) {
            Heading heading = headings.get(i);
            int next = i + 1 < headings.size() ? headings.get(i + 1).getParagraph() : end;
            heading.setSize(Math.max(1, next - heading.getParagraph()));
        }
    }

    public List<Heading> getHeadings() {
        return headings;
    }
}
