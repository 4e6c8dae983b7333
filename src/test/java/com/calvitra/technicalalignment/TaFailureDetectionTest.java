/*
 * Inserts two IN_PROGRESS analysis status rows, one started three hours ago and one started now.
 * It runs the failure detection once, directly rather than on its schedule. Only the old row may
 * turn FAILED; the fresh one must stay IN_PROGRESS.
 */
package com.calvitra.technicalalignment;

import static com.calvitra.documentstore.db.tables.TaAnalyses.TA_ANALYSES;
import static com.calvitra.documentstore.db.tables.TaAnalysisStatus.TA_ANALYSIS_STATUS;
import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.IntegrationTest;
import com.calvitra.technicalalignment.service.TechnicalAlignmentFailureDetectionService;

import java.time.OffsetDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The scheduled check fails an analysis running past the time limit and leaves a fresh one running. */
class TaFailureDetectionTest extends IntegrationTest {

    /**
     * Called directly, so the test does not wait for the schedule.
     */
    @Autowired
    TechnicalAlignmentFailureDetectionService detection;

    @Test
    void failsATimedOutAnalysisOnly() {
        // Three hours back is taken to be past the time limit, and now is taken to be within it.
        int old = analysis(OffsetDateTime.now().minusHours(3));
        int fresh = analysis(OffsetDateTime.now());

        detection.detectAndMarkFailedAnalyses();

        assertThat(statusOf(old)).isEqualTo("FAILED");
        assertThat(statusOf(fresh)).isEqualTo("IN_PROGRESS");
    }

    /**
     * Inserts the parent analysis row inline and then its status row; it returns the status row's
     * id, not the analysis id.
     */
    private int analysis(OffsetDateTime startedAt) {
        return dsl.insertInto(TA_ANALYSIS_STATUS)
                .set(TA_ANALYSIS_STATUS.TA_ANALYSES_ID, dsl.insertInto(TA_ANALYSES).set(TA_ANALYSES.NAME, "Fit check")
                        .returning(TA_ANALYSES.ID).fetchOne(TA_ANALYSES.ID))
                .set(TA_ANALYSIS_STATUS.PROCESSING_STATUS, "IN_PROGRESS")
                .set(TA_ANALYSIS_STATUS.STARTED_AT, startedAt)
                .returning(TA_ANALYSIS_STATUS.ID).fetchOne(TA_ANALYSIS_STATUS.ID);
    }

    /**
     * Looks up by status row id, which matches what analysis() returns.
     */
    private String statusOf(int id) {
        return dsl.select(TA_ANALYSIS_STATUS.PROCESSING_STATUS).from(TA_ANALYSIS_STATUS)
                .where(TA_ANALYSIS_STATUS.ID.eq(id)).fetchOne().value1();
    }
}
