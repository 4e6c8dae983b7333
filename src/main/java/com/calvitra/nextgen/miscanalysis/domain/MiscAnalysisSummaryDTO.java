/*
 * How many live misc analyses a workspace has, and how many of them hold each kind of work
 * (shredding, research notes, technical alignment, amendment handling, proposal outline, proposal
 * writing, acronym report).
 */
package com.calvitra.nextgen.miscanalysis.domain;

public record MiscAnalysisSummaryDTO(int total, TypeBreakdown byType) {

    public record TypeBreakdown(int shredding, int researchNote, int technicalAlignment, int amendmentHandling,
                                int proposalOutline, int proposalWritings, int acronymReport) {
    }
}
