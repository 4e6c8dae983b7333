/*
 * Links acronym reports to the proposal they were made for, in PROPOSAL_ACRONYM.
 */
package com.calvitra.nextgen.repository.acronym;

import static com.calvitra.documentstore.db.Tables.PROPOSAL_ACRONYM;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class ProposalAcronymRepository {

    private final DSLContext dslContext;

    /**
     * Each call adds one new row linking the proposal to the acronym report. Nothing is looked up
     * or updated first, so calling it twice with the same pair tries to add a second row.
     */
    public void saveProposalAcronymLookup(Integer proposalId, Integer reportId) {
        dslContext.insertInto(PROPOSAL_ACRONYM, PROPOSAL_ACRONYM.PROPOSAL_ID, PROPOSAL_ACRONYM.ACRONYM_REPORT_ID)
                .values(proposalId, reportId)
                .execute();
    }
}
