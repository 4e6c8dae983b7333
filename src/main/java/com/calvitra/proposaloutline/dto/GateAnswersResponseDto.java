/*
 * Answer to recording a gate's answers: the follow-up question block as JSON when the gate asks
 * again, or null when the next step is to confirm.
 */
package com.calvitra.proposaloutline.dto;

public record GateAnswersResponseDto(String followUpBlock) {
}
