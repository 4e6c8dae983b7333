/*
 * Static helpers that turn clarification data into a count, prompt text and option lists.
 * distinctRounds counts rounds by distinct block id, renderAnswers writes numbered question and
 * answer pairs, and options builds ordered options whose ids derive from a question id. The
 * methods share no state, and a null list yields zero, an empty string or an empty list.
 */
package com.calvitra.visi.service;

import com.calvitra.visi.dto.ClarificationAnswer;
import com.calvitra.visi.dto.ClarificationOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers shared across the clarification pipeline.
 */
public final class ClarificationSupport {

    private ClarificationSupport() {
    }

    /**
     * The number of distinct clarification rounds in an answer batch. Answers from the same round share a
     * block id, and a round may carry several questions, so this counts distinct block ids, not answers.
     */
    public static int distinctRounds(List<ClarificationAnswer> answers) {
        if (answers == null) {
            return 0;
        }
        // Null answers and answers without a block id are skipped, so answers with block ids b1,
        // b1, null and b2 count as 2.
        return (int) answers.stream()
                .filter(Objects::nonNull)
                .map(ClarificationAnswer::blockId)
                .filter(Objects::nonNull)
                .distinct()
                .count();
    }

    /**
     * Renders the user's clarifying-question answers as a numbered list. Each entry is a {@code Q}/{@code A}
     * pair rather than the bare value, so the answer can be read together with the question it answers.
     */
    public static String renderAnswers(List<ClarificationAnswer> answers) {
        if (answers == null) {
            return "";
        }
        StringBuilder rendered = new StringBuilder();
        // The counter advances only for non-null answers, so [a, null, b] renders as entries 1 and
        // 2 with no gap.
        int number = 1;
        for (ClarificationAnswer answer : answers) {
            if (answer == null) {
                continue;
            }
            // A null question or answer renders as empty text rather than the word null.
            rendered.append(number++).append(". Q: ").append(Objects.toString(answer.question(), "")).append('\n');
            rendered.append("   A: ").append(Objects.toString(answer.answer(), "")).append('\n');
        }
        return rendered.toString();
    }

    /**
     * Turns the clarifier's suggested labels into options with ids derived from the question id
     * ("q1o1", "q1o2" for question q1), keeping the labels' order. Blank labels are dropped:
     * an option with no label offers the user nothing to pick.
     */
    public static List<ClarificationOption> options(String questionId, List<String> labels) {
        List<ClarificationOption> options = new ArrayList<>();
        if (labels == null) {
            return options;
        }
        for (String label : labels) {
            if (StringUtils.isNotBlank(label)) {
                // The id uses the count of options kept so far, so a skipped blank leaves no gap:
                // labels "A", " ", "B" for q1 give q1o1 and q1o2.
                options.add(new ClarificationOption(questionId + "o" + (options.size() + 1), label));
            }
        }
        return options;
    }
}
