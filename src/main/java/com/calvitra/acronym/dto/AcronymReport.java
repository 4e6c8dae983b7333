/*
 * Report data for acronyms, with counters, table rows and derived status and criticality
 * summaries. Summaries are stored fields, not computed on read, so they are only current after
 * refreshSummaries or buildWithSummaries runs; changing acronyms afterwards leaves them stale. Two
 * row filters decide what each summary counts: the main summaries skip inconsistent rows, while
 * the optional inconsistent view skips rows that an inconsistent row replaced. Jackson ignores
 * unknown JSON properties when reading this type.
 */
package com.calvitra.acronym.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.calvitra.acronym.AcronymTableRow;
import com.calvitra.nextgen.domain.AcronymReportCriticalitySummary;
import com.calvitra.nextgen.domain.AcronymReportStatusSummary;

import java.io.Serializable;
import java.util.List;
import java.util.function.Predicate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder(toBuilder = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AcronymReport implements Serializable {

    /**
     * Fixed so instances serialized earlier still deserialize; changing it breaks reading them
     * back.
     */
    private static final long serialVersionUID = -5492951464045181401L;

    private String iconClass;
    private List<AcronymTableRow> acronyms;
    private Integer undefinedCount;
    private Integer multipleDefinitionsCount;
    /** Acronyms used in the document before their definition. */
    private Integer usedBeforeDefinitionCount;
    private Integer validCount;
    private Integer uniqueCount;
    private Integer percentValid;
    private String docName;
    private Integer folderId;
    private Integer documentId;
    private Boolean isWordFile;
    private Boolean isDocxFile;

    private AcronymReportStatusSummary statusSummary;
    private AcronymReportCriticalitySummary criticalitySummary;
    /**
     * NON_NULL drops this key from the JSON entirely when the report has no inconsistent view.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private InconsistentView inconsistentView;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer inconsistentCount;

    /**
     * Recompute the status and criticality counters from {@link #acronyms},
     * including those of the inconsistent view when present.
     */
    public void refreshSummaries() {
        // The top-level summaries always use the inconsistent-disabled filter, even when an
        // inconsistent view exists.
        this.statusSummary = buildStatusSummary();
        this.criticalitySummary = buildCriticalitySummary();
        if (inconsistentView != null) {
            // For example, with rows A (an inconsistent row), B (replaced by A) and C (plain), the
            // main summaries count B and C, while the view counts A and C.
            inconsistentView.setStatusSummary(statusSummaryOf(AcronymReport::isShownWhenInconsistentEnabled));
            inconsistentView.setCriticalitySummary(criticalitySummaryOf(AcronymReport::isShownWhenInconsistentEnabled));
        }
    }

    /** Walk the acronym list, skipping inconsistent rows, and count rows by their {@code status}. */
    public AcronymReportStatusSummary buildStatusSummary() {
        return statusSummaryOf(AcronymReport::isShownWhenInconsistentDisabled);
    }

    /** Walk the acronym list, skipping inconsistent rows, and count rows by their {@code criticality}. */
    public AcronymReportCriticalitySummary buildCriticalitySummary() {
        return criticalitySummaryOf(AcronymReport::isShownWhenInconsistentDisabled);
    }

    /**
     * A null acronyms list yields an empty summary rather than an exception.
     */
    private AcronymReportStatusSummary statusSummaryOf(Predicate<AcronymTableRow> counted) {
        AcronymReportStatusSummary s = new AcronymReportStatusSummary();
        if (acronyms != null) {
            for (AcronymTableRow row : acronyms) {
                // Rows with a null status are skipped, so they add to no status counter.
                if (counted.test(row) && row.getStatus() != null) {
                    s.handleRowStatus(row.getStatus());
                }
            }
        }
        return s;
    }

    private AcronymReportCriticalitySummary criticalitySummaryOf(Predicate<AcronymTableRow> counted) {
        AcronymReportCriticalitySummary s = new AcronymReportCriticalitySummary();
        if (acronyms != null) {
            for (AcronymTableRow row : acronyms) {
                if (counted.test(row)) {
                    // Unlike the status count, criticality is passed on without a null check.
                    s.handleRowCriticality(row.getCriticality());
                }
            }
        }
        return s;
    }

    // with the inconsistent view enabled, rows replaced by an inconsistent row are not counted
    private static boolean isShownWhenInconsistentEnabled(AcronymTableRow row) {
        return !row.isReplacedByInconsistent();
    }

    // with the inconsistent view disabled, the inconsistent rows themselves are not counted
    private static boolean isShownWhenInconsistentDisabled(AcronymTableRow row) {
        return !row.isInconsistentRow();
    }

    /**
     * Lombok fills in the rest of this builder class, so this method sits beside the generated
     * setters and build().
     */
    public static class AcronymReportBuilder {
        /**
         * Build an {@link AcronymReport} and recompute its summaries in one step.
         *
         * @return the configured instance with summaries populated
         */
        public AcronymReport buildWithSummaries() {
            // Plain build() computes nothing, so statusSummary and criticalitySummary stay null
            // unless set on the builder.
            AcronymReport report = build();
            report.refreshSummaries();
            return report;
        }
    }
}
