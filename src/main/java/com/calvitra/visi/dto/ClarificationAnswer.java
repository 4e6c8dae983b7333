package com.calvitra.visi.dto;

/**
 * The user's answer to one clarifying question.
 *
 * @param blockId    the clarification block (round) the question belonged to
 * @param questionId the question's id within the block
 * @param question   the question text as shown
 * @param answer     the chosen option label or the typed answer
 */
public record ClarificationAnswer(String blockId, String questionId, String question, String answer) {
}
