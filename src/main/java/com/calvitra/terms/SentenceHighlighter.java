package com.calvitra.terms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Marks the tagged spans of a text for display: the text is HTML-escaped and each span is wrapped
 * in a span element coloured with the tag's colour (or given its CSS class), with its hint as the
 * title. Overlapping tags are merged first, the merged tag listing every term it covers.
 */
public final class SentenceHighlighter {

    private SentenceHighlighter() {
    }

    /** A highlighted text with its original, and its tags ordered by start and by end. */
    public static class HighlightedSentence {
        public String sentence;
        public String originalSentence;
        public TermInstanceMap[] startTags;
        public TermInstanceMap[] endTags;
    }

    /** Tags outside the text are dropped; the rest are merged where they overlap. */
    public static HighlightedSentence highlight(String text, List<TermInstanceMap> tags) {
        String original = text == null ? "" : text;
        List<TermInstanceMap> merged = merge(original, tags);
        StringBuilder html = new StringBuilder();
        int position = 0;
        for (TermInstanceMap tag : merged) {
            html.append(StringEscapeUtils.escapeHtml4(original.substring(position, tag.start)));
            html.append("<span");
            if (tag.highlightClass != null && !tag.highlightClass.isEmpty()) {
                html.append(" class=\"").append(StringEscapeUtils.escapeHtml4(tag.highlightClass)).append('"');
            } else if (tag.colour != null) {
                html.append(" style=\"background-color:").append(StringEscapeUtils.escapeHtml4(tag.colour)).append('"');
            }
            if (tag.hint != null) {
                html.append(" title=\"").append(StringEscapeUtils.escapeHtml4(tag.hint)).append('"');
            }
            html.append('>').append(StringEscapeUtils.escapeHtml4(original.substring(tag.start, tag.end))).append("</span>");
            position = tag.end;
        }
        html.append(StringEscapeUtils.escapeHtml4(original.substring(position)));

        HighlightedSentence result = new HighlightedSentence();
        result.sentence = html.toString();
        result.originalSentence = original;
        result.startTags = merged.toArray(new TermInstanceMap[0]);
        result.endTags = merged.stream().sorted(Comparator.comparingInt(t -> t.end)).toArray(TermInstanceMap[]::new);
        return result;
    }

    private static List<TermInstanceMap> merge(String text, List<TermInstanceMap> tags) {
        List<TermInstanceMap> sorted = new ArrayList<>(tags == null ? List.of() : tags);
        sorted.removeIf(t -> t == null || t.start < 0 || t.end > text.length() || t.end <= t.start);
        sorted.sort(Comparator.<TermInstanceMap>comparingInt(t -> t.start).thenComparing(t -> -t.end));
        List<TermInstanceMap> merged = new ArrayList<>();
        for (TermInstanceMap tag : sorted) {
            TermInstanceMap last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (last != null && tag.start < last.end) {
                if (last.overlappingTerms.isEmpty() && last.fullText != null) {
                    last.overlappingTerms.add(last.fullText);
                }
                if (tag.fullText != null && !last.overlappingTerms.contains(tag.fullText)) {
                    last.overlappingTerms.add(tag.fullText);
                }
                if (tag.end > last.end) {
                    last.end = tag.end;
                    last.text = text.substring(last.start, last.end);
                }
                continue;
            }
            TermInstanceMap copy = new TermInstanceMap(tag.start, tag.end, text.substring(tag.start, tag.end));
            copy.fullText = tag.fullText != null ? tag.fullText : copy.text;
            copy.colour = tag.colour;
            copy.highlightClass = tag.highlightClass;
            copy.hint = tag.hint;
            copy.overlappingTerms.addAll(tag.overlappingTerms);
            merged.add(copy);
        }
        return merged;
    }

    /** The tags shifted into a part of the text starting at offset and length long. */
    public static List<TermInstanceMap> within(TermInstanceMap[] tags, int offset, int length) {
        List<TermInstanceMap> result = new ArrayList<>();
        for (TermInstanceMap tag : tags == null ? new TermInstanceMap[0] : tags) {
            if (tag.start >= offset && tag.end <= offset + length) {
                TermInstanceMap shifted = new TermInstanceMap(tag.start - offset, tag.end - offset, tag.text);
                shifted.fullText = tag.fullText;
                shifted.colour = tag.colour;
                shifted.highlightClass = tag.highlightClass;
                shifted.hint = tag.hint;
                shifted.overlappingTerms.addAll(tag.overlappingTerms);
                result.add(shifted);
            }
        }
        return result;
    }

    static List<TermInstanceMap> asList(TermInstanceMap[] tags) {
        return tags == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(tags));
    }
}
