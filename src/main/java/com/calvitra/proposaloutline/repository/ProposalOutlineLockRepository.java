/*
 * Start-up housekeeping for outline edit locks. The locks live on the owner rows (PROPOSAL and
 * MISC_ANALYSIS: OUTLINE_LOCKED, OUTLINE_LOCKED_BY, OUTLINE_LOCKED_AT); a server that stopped
 * while users held locks leaves them set, so the database reset clears them all once at start-up.
 */
package com.calvitra.proposaloutline.repository;

import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
@Slf4j
public class ProposalOutlineLockRepository {

    private final DSLContext dslContext;

    /**
     * Clears every outline lock on proposals and misc analyses, whoever holds it.
     */
    public void resetAllOutlineLocks() {
        final int proposals = dslContext.update(PROPOSAL)
                .set(PROPOSAL.OUTLINE_LOCKED, false)
                .setNull(PROPOSAL.OUTLINE_LOCKED_BY)
                .setNull(PROPOSAL.OUTLINE_LOCKED_AT)
                .where(PROPOSAL.OUTLINE_LOCKED.eq(true))
                .execute();
        final int miscAnalyses = dslContext.update(MISC_ANALYSIS)
                .set(MISC_ANALYSIS.OUTLINE_LOCKED, false)
                .setNull(MISC_ANALYSIS.OUTLINE_LOCKED_BY)
                .setNull(MISC_ANALYSIS.OUTLINE_LOCKED_AT)
                .where(MISC_ANALYSIS.OUTLINE_LOCKED.eq(true))
                .execute();
        log.info("Reset outline locks: {} proposal(s), {} misc analysis(es)", proposals, miscAnalyses);
    }
}
