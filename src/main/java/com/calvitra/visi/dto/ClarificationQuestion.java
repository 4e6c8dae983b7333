package com.calvitra.visi.dto;

import java.util.List;

/**
 * One clarifying question.
 *
 * @param id              its id within the block ("q1", "q2", ...)
 * @param text            the question
 * @param type            how it is answered
 * @param dimension       what aspect of the request it pins down, if the model named one
 * @param allowFreeText   whether the user may type an answer instead of picking an option
 * @param options         the options offered
 */
public record ClarificationQuestion(
        String id,
        String text,
        QuestionType type,
        String dimension,
        boolean allowFreeText,
        List<ClarificationOption> options) {
}
