/*
 * Salvages requirement-bearing sentences from content that is otherwise left out of the outline
 * prompt: sentences with mandatory language (shall, must, will provide, is required...), in their
 * order, one per line, until the character budget is used. Duplicate sentences are kept once.
 */
package com.calvitra.proposaloutline.service;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

final class RequirementSentenceExtractor {

    private static final Pattern SENTENCE_END = Pattern.compile("(?<=[.!?;])\\s+|\\R+");
    private static final Pattern MANDATORY = Pattern.compile(
            "(?i)\\b(shall|must|is required|are required|will (provide|submit|deliver|include|perform|ensure)|required to|mandatory)\\b");

    private RequirementSentenceExtractor() {
    }

    /** The requirement sentences of {@code content}, newline-separated, at most {@code maxChars} long. */
    static String extract(String content, int maxChars) {
        if (content == null || content.isBlank() || maxChars <= 0) {
            return "";
        }
        Set<String> sentences = new LinkedHashSet<>();
        for (String sentence : SENTENCE_END.split(content)) {
            String trimmed = sentence.strip();
            if (!trimmed.isEmpty() && MANDATORY.matcher(trimmed).find()) {
                sentences.add(trimmed);
            }
        }
        StringBuilder out = new StringBuilder();
        for (String sentence : sentences) {
            int needed = sentence.length() + (out.isEmpty() ? 0 : 1);
            if (out.length() + needed > maxChars) {
                break;
            }
            if (!out.isEmpty()) {
                out.append('\n');
            }
            out.append(sentence);
        }
        return out.toString();
    }
}
