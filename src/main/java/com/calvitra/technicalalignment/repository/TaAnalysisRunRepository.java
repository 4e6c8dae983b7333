/*
 * Stores the run record (timing, outcome, token usage) of one technical-alignment analysis
 * attempt.
 */
package com.calvitra.technicalalignment.repository;

import static com.calvitra.documentstore.db.Tables.TA_ANALYSIS_RUN;

import com.calvitra.documentstore.db.tables.pojos.TaAnalysisRun;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class TaAnalysisRunRepository {

    private final DSLContext dslContext;

    /** Inserts the run record. */
    public void create(TaAnalysisRun run) {
        dslContext.newRecord(TA_ANALYSIS_RUN, run).insert();
    }
}
