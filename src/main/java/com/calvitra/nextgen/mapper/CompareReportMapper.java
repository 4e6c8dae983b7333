/*
 * Turns full compare reports into list rows: the compared paragraphs are dropped and the per-sheet
 * change and criticality counts are summed into one count each.
 */
package com.calvitra.nextgen.mapper;

import com.calvitra.nextgen.dto.AmendmentReportChangeSummary;
import com.calvitra.nextgen.dto.AmendmentReportCriticalitySummary;
import com.calvitra.nextgen.dto.CompareReport;
import com.calvitra.nextgen.dto.CompareReportSummary;

import java.util.List;
import java.util.Map;

/**
 * Holds only static helpers; the private constructor below stops anyone from creating an instance.
 */
public final class CompareReportMapper {

    private CompareReportMapper() {
    }

    /**
     * Returns one summary per report, in the order of the input list. A null list fails at
     * reports.stream(). The result comes from Stream.toList and is unmodifiable.
     */
    public static List<CompareReportSummary> toCompareReportSummary(List<CompareReport> reports) {
        return reports.stream().map(CompareReportMapper::toSummary).toList();
    }

    private static CompareReportSummary toSummary(CompareReport report) {
        // Copies every other field unchanged. Only the two summaries change shape: each goes from
        // a map keyed by String to one total.
        return CompareReportSummary.builder()
                .reportId(report.getReportId())
                .nextgenEntityId(report.getNextgenEntityId())
                .name(report.getName())
                .status(report.getStatus())
                .fileType(report.getFileType())
                .createdAt(report.getCreatedAt())
                .createdBy(report.getCreatedBy())
                .oldFilename(report.getOldFilename())
                .newFilename(report.getNewFilename())
                .changeSummary(totalChanges(report.getChangeSummary()))
                .criticalitySummary(totalCriticality(report.getCriticalitySummary()))
                .isLocked(report.getIsLocked())
                .isLockedBy(report.getIsLockedBy())
                .isLockedByAnotherUser(report.getIsLockedByAnotherUser())
                .build();
    }

    private static AmendmentReportChangeSummary totalChanges(Map<String, AmendmentReportChangeSummary> bySheet) {
        // A null map gives a null summary. An empty map gives the newly constructed summary with
        // nothing added to it.
        if (bySheet == null) {
            return null;
        }
        AmendmentReportChangeSummary total = new AmendmentReportChangeSummary();
        // Adds each entry's four counts into the running total. For example, entries with modified
        // 2 and 3 give a total modified of 5.
        bySheet.values().forEach(sheet -> {
            total.setModified(total.getModified() + sheet.getModified());
            total.setAdded(total.getAdded() + sheet.getAdded());
            total.setDeleted(total.getDeleted() + sheet.getDeleted());
            total.setIdentical(total.getIdentical() + sheet.getIdentical());
        });
        return total;
    }

    private static AmendmentReportCriticalitySummary totalCriticality(
            Map<String, AmendmentReportCriticalitySummary> bySheet) {
        // Works like totalChanges: a null map stays null instead of becoming an empty total.
        if (bySheet == null) {
            return null;
        }
        AmendmentReportCriticalitySummary total = new AmendmentReportCriticalitySummary();
        // Adds all five criticality buckets across the entries. For example, high counts of 1, 0
        // and 4 give a total high of 5.
        bySheet.values().forEach(sheet -> {
            total.setHigh(total.getHigh() + sheet.getHigh());
            total.setMedium(total.getMedium() + sheet.getMedium());
            total.setLow(total.getLow() + sheet.getLow());
            total.setIgnore(total.getIgnore() + sheet.getIgnore());
            total.setUnmarked(total.getUnmarked() + sheet.getUnmarked());
        });
        return total;
    }
}
