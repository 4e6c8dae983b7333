/*
 * A user's answer to one clarification question: the question id and text, the option picked (or
 * the RE_ASSESS sentinel) and any free-text answer. Stored as JSON on the answered round.
 */
package com.calvitra.proposaloutline.dto;

public record OutlineClarificationAnswer(String questionId, String question, String optionId, String answer) {
}
