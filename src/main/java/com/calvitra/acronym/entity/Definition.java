/*
 * The definition found for an acronym: a window of words of the text around it. The window is
 * words[firstWord..lastWord] of the given split text; an out-of-range window has no words (null). Its
 * character span is located in the text (offset by where that text starts in the sentence) and
 * given both within the sentence and within the paragraph.
 */
package com.calvitra.acronym.entity;

import java.util.Arrays;

import lombok.Getter;

@Getter
public class Definition {

    /** Index of the paragraph holding the definition. */
    private final int paragraphNumber;
    /** Index of the sentence holding the definition within its paragraph. */
    private final int sentenceIndex;
    private final String[] words;
    private final String content;
    private final int sentenceStart;
    private final int sentenceEnd;
    private final int paragraphStart;
    private final int paragraphEnd;

    public Definition(int paragraphNumber, String text, String[] allWords, int firstWord, int lastWord,
                      int sentenceIndex, int sentenceOffsetInParagraph, int textOffsetInSentence) {
        this.paragraphNumber = paragraphNumber;
        this.sentenceIndex = sentenceIndex;
        boolean valid = allWords != null && firstWord >= 0 && lastWord < allWords.length && firstWord <= lastWord;
        this.words = valid ? Arrays.copyOfRange(allWords, firstWord, lastWord + 1) : null;
        this.content = valid ? String.join(" ", words) : "";
        int start = -1;
        int end = -1;
        if (valid && text != null) {
            int cursor = 0;
            for (int i = 0; i < allWords.length && i <= lastWord; i++) {
                if (allWords[i].isEmpty()) {
                    continue;
                }
                int at = text.indexOf(allWords[i], cursor);
                if (at < 0) {
                    break;
                }
                if (i == firstWord) {
                    start = at;
                }
                cursor = at + allWords[i].length();
                if (i == lastWord) {
                    end = cursor;
                }
            }
        }
        this.sentenceStart = start < 0 ? textOffsetInSentence : textOffsetInSentence + start;
        // The end offsets are inclusive: the index of the definition's last character.
        this.sentenceEnd = (end < 0 ? this.sentenceStart + content.length() : textOffsetInSentence + end) - 1;
        this.paragraphStart = sentenceOffsetInParagraph + sentenceStart;
        this.paragraphEnd = sentenceOffsetInParagraph + sentenceEnd;
    }
}
