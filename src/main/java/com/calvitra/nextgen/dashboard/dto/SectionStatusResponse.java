/*
 * Drafting progress of the sections of each proposal started in the reporting period.
 */
package com.calvitra.nextgen.dashboard.dto;

import java.time.LocalDate;
import java.util.List;

public record SectionStatusResponse(List<SectionStatusResponse.ProposalSectionStatusDTO> proposals) {

    public record ProposalSectionStatusDTO(int proposalId, String proposalName, LocalDate dueDate, int notStarted,
                                           int drafting, int inReview, int complete, int totalSections,
                                           int completionPercentage) {
    }
}
