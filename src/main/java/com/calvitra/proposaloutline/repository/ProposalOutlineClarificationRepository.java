/*
 * Keeps the question-and-answer rounds of outline clarification, one row per round, grouped by
 * outline, workspace and gate. create inserts a round, findMaxRound reports the highest round
 * number so far, and rounds are listed per gate in round order. recordAnswers fills in a round's
 * answers at most once. Rounds can be cleared for a whole outline or for one gate only. The gate
 * is stored and matched as the enum constant's name, so renaming a ClarificationGate constant
 * stops matching rows already stored.
 */
package com.calvitra.proposaloutline.repository;

import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE_CLARIFICATION;

import com.calvitra.documentstore.db.tables.daos.ProposalOutlineClarificationDao;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineClarification;
import com.calvitra.proposaloutline.dto.ClarificationGate;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/** Repository for the outline clarification rounds. */
@Repository
@Slf4j
public class ProposalOutlineClarificationRepository {

  private final DSLContext dslContext;
  private final ProposalOutlineClarificationDao proposalOutlineClarificationDao;

  public ProposalOutlineClarificationRepository(DSLContext dslContext) {
    this.dslContext = dslContext;
    // The DAO is built from the context's configuration, so its inserts use the same connection
    // setup as the hand-written queries.
    this.proposalOutlineClarificationDao =
        new ProposalOutlineClarificationDao(this.dslContext.configuration());
  }

  public ProposalOutlineClarification create(ProposalOutlineClarification round) {
    // A caller-supplied askedAt is kept; only a missing one is set to now. The same instance is
    // returned, modified in place.
    if (round.getAskedAt() == null) {
      round.setAskedAt(OffsetDateTime.now());
    }
    proposalOutlineClarificationDao.insert(round);
    return round;
  }

  public List<ProposalOutlineClarification> findByOutlineIdAndGate(
      Integer proposalOutlineId, Integer workspaceId, ClarificationGate gate) {
    // Rounds come back in ascending round order, so round 1 is first; rounds of other gates are
    // excluded.
    return dslContext
        .selectFrom(PROPOSAL_OUTLINE_CLARIFICATION)
        .where(PROPOSAL_OUTLINE_CLARIFICATION.PROPOSAL_OUTLINE_ID.eq(proposalOutlineId))
        .and(PROPOSAL_OUTLINE_CLARIFICATION.WORKSPACE_ID.eq(workspaceId))
        .and(PROPOSAL_OUTLINE_CLARIFICATION.GATE.eq(gate.name()))
        .orderBy(PROPOSAL_OUTLINE_CLARIFICATION.ROUND)
        .fetchInto(ProposalOutlineClarification.class);
  }

  /** The highest round written for this gate, or 0 when there is none. */
  public int findMaxRound(Integer proposalOutlineId, Integer workspaceId, ClarificationGate gate) {
    // MAX over no rows yields a single NULL, which becomes 0; with rounds 1, 2 and 3 stored for
    // this gate the result is 3. Rounds of other gates are not counted.
    Integer maxRound =
        dslContext
            .select(DSL.max(PROPOSAL_OUTLINE_CLARIFICATION.ROUND))
            .from(PROPOSAL_OUTLINE_CLARIFICATION)
            .where(PROPOSAL_OUTLINE_CLARIFICATION.PROPOSAL_OUTLINE_ID.eq(proposalOutlineId))
            .and(PROPOSAL_OUTLINE_CLARIFICATION.WORKSPACE_ID.eq(workspaceId))
            .and(PROPOSAL_OUTLINE_CLARIFICATION.GATE.eq(gate.name()))
            .fetchOneInto(Integer.class);
    return maxRound == null ? 0 : maxRound;
  }

  /**
   * Records the answers once. The answered_at IS NULL condition is the race guard: only the first
   * of two concurrent respond requests updates a row.
   *
   * @return the number of rows updated (1 on the first answer, 0 when already answered)
   */
  public int recordAnswers(Integer clarificationId, Integer workspaceId, JSONB answers) {
    // The workspace filter also applies, so an id from another workspace updates nothing and
    // returns 0, the same value as an already answered round.
    return dslContext
        .update(PROPOSAL_OUTLINE_CLARIFICATION)
        .set(PROPOSAL_OUTLINE_CLARIFICATION.ANSWERS, answers)
        .set(PROPOSAL_OUTLINE_CLARIFICATION.ANSWERED_AT, OffsetDateTime.now())
        .where(PROPOSAL_OUTLINE_CLARIFICATION.ID.eq(clarificationId))
        .and(PROPOSAL_OUTLINE_CLARIFICATION.WORKSPACE_ID.eq(workspaceId))
        .and(PROPOSAL_OUTLINE_CLARIFICATION.ANSWERED_AT.isNull())
        .execute();
  }

  /** Deletes all clarification rounds of the outline. */
  public void deleteByOutlineId(Integer proposalOutlineId, Integer workspaceId) {
    // Removes the rounds of every gate; the deleted count is only logged at debug level.
    int deleted =
        dslContext
            .deleteFrom(PROPOSAL_OUTLINE_CLARIFICATION)
            .where(PROPOSAL_OUTLINE_CLARIFICATION.PROPOSAL_OUTLINE_ID.eq(proposalOutlineId))
            .and(PROPOSAL_OUTLINE_CLARIFICATION.WORKSPACE_ID.eq(workspaceId))
            .execute();
    log.debug("Deleted {} clarification rounds for outline {}", deleted, proposalOutlineId);
  }

  /** Drops one gate's rounds only; the rounds of other gates are left untouched. */
  public void deleteByOutlineIdAndGate(
      Integer proposalOutlineId, Integer workspaceId, ClarificationGate gate) {
    int deleted =
        dslContext
            .deleteFrom(PROPOSAL_OUTLINE_CLARIFICATION)
            .where(PROPOSAL_OUTLINE_CLARIFICATION.PROPOSAL_OUTLINE_ID.eq(proposalOutlineId))
            .and(PROPOSAL_OUTLINE_CLARIFICATION.WORKSPACE_ID.eq(workspaceId))
            .and(PROPOSAL_OUTLINE_CLARIFICATION.GATE.eq(gate.name()))
            .execute();
    log.debug(
        "Deleted {} {} clarification rounds for outline {}", deleted, gate, proposalOutlineId);
  }
}
