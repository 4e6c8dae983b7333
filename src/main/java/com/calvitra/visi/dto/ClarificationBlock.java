package com.calvitra.visi.dto;

import java.util.List;

/**
 * A round of clarifying questions sent to the client instead of an answer.
 *
 * @param type      always {@code CLARIFICATION}
 * @param version   the shape version of the block
 * @param blockId   a fresh id per block, echoed back on the answers
 * @param round     which clarification round of the turn this is, from 1
 * @param intro     text shown above the questions
 * @param questions the questions
 */
public record ClarificationBlock(
        String type,
        int version,
        String blockId,
        int round,
        String intro,
        List<ClarificationQuestion> questions) {
}
