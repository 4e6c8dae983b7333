/*
 * Readability figures derived from a SentenceStatistics total: average sentence length, Flesch
 * reading ease, Flesch-Kincaid grade, LIX score and grade, and the sentence counts. A null total
 * gives all zeros. The figures are written as JSON (document stats) or as a SentenceStatistics XML
 * element (folder statistics).
 */
package com.calvitra.entity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.Getter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Lombok generates a getter for every field; the figures are fixed once the constructor has run.
 */
@Getter
public class ResultStatistics {

    /**
     * Used only to create JSON nodes, never to parse.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final int sentenceCount;
    private final int wordCount;
    private final int syllableCount;
    private final int passiveSentenceCount;
    private final int longSentenceCount;
    private final int veryLongSentenceCount;
    private final int lixLongWordCount;
    private final int averageSentenceLength;
    private final int fleschReadingLevel;
    private final double fleschKincaidReadingLevel;
    private final int lixReadability;
    private final double lixGradelevel;

    public ResultStatistics(SentenceStatistics stats) {
        // A null total makes every count 0, which then takes the all-zero branch below.
        sentenceCount = stats == null ? 0 : stats.sentenceCount;
        wordCount = stats == null ? 0 : stats.wordCount;
        syllableCount = stats == null ? 0 : stats.syllableCount;
        passiveSentenceCount = stats == null ? 0 : stats.passiveSentenceCount;
        longSentenceCount = stats == null ? 0 : stats.longSentenceCount;
        veryLongSentenceCount = stats == null ? 0 : stats.veryLongSentenceCount;
        lixLongWordCount = stats == null ? 0 : stats.getLixLongWordCount();
        // Avoids dividing by zero: with no sentences or no words, every derived figure is 0, even
        // if syllables or long words were counted.
        if (sentenceCount == 0 || wordCount == 0) {
            averageSentenceLength = 0;
            fleschReadingLevel = 0;
            fleschKincaidReadingLevel = 0;
            lixReadability = 0;
            lixGradelevel = 0;
            return;
        }
        // Example: 20 sentences, 300 words, 450 syllables and 60 long words give 15 words per
        // sentence and 1.5 syllables per word, so the average sentence length is 15.
        double wordsPerSentence = (double) wordCount / sentenceCount;
        double syllablesPerWord = (double) syllableCount / wordCount;
        averageSentenceLength = (int) Math.round(wordsPerSentence);
        // Clamped to 0..100 before rounding. In the example, 206.835 - 15.225 - 126.9 = 64.71,
        // which rounds to 65.
        fleschReadingLevel = (int) Math.round(Math.max(0, Math.min(100,
                206.835 - 1.015 * wordsPerSentence - 84.6 * syllablesPerWord)));
        // Floored at 0 and kept to one decimal. In the example, 5.85 + 17.7 - 15.59 = 7.96, which
        // becomes 8.0.
        fleschKincaidReadingLevel = round1(Math.max(0, 0.39 * wordsPerSentence + 11.8 * syllablesPerWord - 15.59));
        // Uses the unrounded words per sentence plus the percentage of long words. In the example,
        // 15 + 100 * 60 / 300 = 35.
        lixReadability = (int) Math.round(wordsPerSentence + 100.0 * lixLongWordCount / wordCount);
        lixGradelevel = round1(lixGrade(lixReadability));
    }

    /** The LIX score mapped onto a school grade: 20 or less is grade 1, each 5 points one grade more. */
    static double lixGrade(int lix) {
        // Clamped to 1..18, e.g. 35 gives 4.0, 27 gives 2.4, 17 gives 0.4 and so 1, and 120 gives
        // 21 and so 18.
        return Math.max(1, Math.min(18, (lix - 15) / 5.0));
    }

    private static double round1(double value) {
        // Rounds half up to one decimal, e.g. 7.96 becomes 8.0 and 2.35 becomes 2.4.
        return Math.round(value * 10.0) / 10.0;
    }

    /**
     * The JSON gets the same figures as the XML element, except that the sentence count's key is
     * "sentenceCount" rather than "count"; neither output includes lixLongWordCount.
     */
    public String getResultStatisticsAsJSON() {
        ObjectNode node = OBJECT_MAPPER.createObjectNode();
        node.put("sentenceCount", sentenceCount);
        node.put("wordCount", wordCount);
        node.put("syllableCount", syllableCount);
        node.put("passiveSentenceCount", passiveSentenceCount);
        node.put("longSentenceCount", longSentenceCount);
        node.put("veryLongSentenceCount", veryLongSentenceCount);
        node.put("averageSentenceLength", averageSentenceLength);
        node.put("fleschReadingLevel", fleschReadingLevel);
        node.put("fleschKincaidReadingLevel", fleschKincaidReadingLevel);
        node.put("lixReadability", lixReadability);
        node.put("lixGradeLevel", lixGradelevel);
        return node.toString();
    }

    /** The figures as a detached SentenceStatistics element, one attribute each. */
    public Node getResultStatisticsNode() {
        try {
            // A new Document is built on every call and the element becomes its root. A caller
            // that adds the element to another DOM document must import or adopt it first.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element element = document.createElement("SentenceStatistics");
            // This attribute is named "count", unlike the JSON key, so XML readers must use that
            // name.
            element.setAttribute("count", String.valueOf(sentenceCount));
            element.setAttribute("wordCount", String.valueOf(wordCount));
            element.setAttribute("syllableCount", String.valueOf(syllableCount));
            element.setAttribute("passiveSentenceCount", String.valueOf(passiveSentenceCount));
            element.setAttribute("longSentenceCount", String.valueOf(longSentenceCount));
            element.setAttribute("veryLongSentenceCount", String.valueOf(veryLongSentenceCount));
            element.setAttribute("averageSentenceLength", String.valueOf(averageSentenceLength));
            element.setAttribute("fleschReadingLevel", String.valueOf(fleschReadingLevel));
            // Double figures are written through String.valueOf, so they always carry a decimal,
            // e.g. "8.0".
            element.setAttribute("fleschKincaidReadingLevel", String.valueOf(fleschKincaidReadingLevel));
            element.setAttribute("lixReadability", String.valueOf(lixReadability));
            element.setAttribute("lixGradeLevel", String.valueOf(lixGradelevel));
            document.appendChild(element);
            return element;
        } catch (ParserConfigurationException e) {
            // A parser that cannot be configured is rethrown unchecked, so callers declare no
            // checked exception.
            throw new IllegalStateException(e);
        }
    }
}
