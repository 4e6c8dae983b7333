/*
 * Links acronym reports to the misc analysis they were made for, in MISC_ANALYSIS_ACRONYM.
 */
package com.calvitra.nextgen.miscanalysis.repository;

import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_ACRONYM;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class MiscAnalysisAcronymRepository {

    /**
     * Lombok's RequiredArgsConstructor generates a constructor that takes this jOOQ context.
     */
    private final DSLContext dslContext;

    /**
     * Inserts one link row per call and does not check first whether the pair is already there.
     * Repeating a pair depends on the table's own constraints.
     */
    public void saveMiscAnalysisAcronymLookup(Integer miscAnalysisId, Integer reportId) {
        dslContext.insertInto(MISC_ANALYSIS_ACRONYM, MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID, MISC_ANALYSIS_ACRONYM.ACRONYM_REPORT_ID)
                .values(miscAnalysisId, reportId)
                .execute();
    }
}
