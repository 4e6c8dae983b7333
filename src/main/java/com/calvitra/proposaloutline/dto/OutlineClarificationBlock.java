/*
 * The question block an outline clarification gate sends to the user (and stores on the round):
 * block type and version, a block id, the round number, an introduction and the questions.
 */
package com.calvitra.proposaloutline.dto;

import java.util.List;

public record OutlineClarificationBlock(String type, int version, String blockId, int round, String intro,
                                        List<OutlineClarificationQuestion> questions) {
}
