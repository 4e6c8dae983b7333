/*
 * The state of the review gate an outline is parked at: the gate, its current round, the round's
 * question block JSON and whether the round has been answered.
 */
package com.calvitra.proposaloutline.dto;

public record OutlineGateStateDto(String gate, Integer round, String block, boolean answered) {
}
