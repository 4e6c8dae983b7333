/*
 * Chooses the name and count cells of a report row, switching on whether the row is an
 * inconsistent group's lead.
 */
package com.calvitra.acronym;

import com.calvitra.acronym.entity.Acronym;

/**
 * The name and occurrence count an acronym row shows in the report. An inconsistent lead stands for a
 * whole group: its name joins every spelling and its count totals every spelling, while an ordinary
 * acronym shows its own text and exact-spelling count.
 */
public final class AcronymReportCells {

    private AcronymReportCells() {
    }

    public static String name(Acronym row) {
        return row.isInconsistentLead() ? row.getInconsistentGroup().name() : row.getAcronym();
    }

    /**
     * A lead's count is the group's occurrence total across every spelling, while an ordinary row
     * asks the extractor for its usage count.
     */
    public static int occurrences(Acronym row, AcronymExtractor extractor) {
        return row.isInconsistentLead()
                ? row.getInconsistentGroup().totalOccurrences()
                : extractor.getAcronymUsageCount(row.getAcronym());
    }
}
