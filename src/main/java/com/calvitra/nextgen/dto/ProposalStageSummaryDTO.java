/*
 * How many live proposals sit in each stage of the proposal board (name, count and colour, in
 * board order) and their total.
 */
package com.calvitra.nextgen.dto;

import java.util.List;

public record ProposalStageSummaryDTO(int total, List<StageCountDTO> stages) {

    public record StageCountDTO(String name, int count, String color) {
    }
}
