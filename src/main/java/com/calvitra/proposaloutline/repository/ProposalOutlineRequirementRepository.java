/*
 * Reads and writes requirement rows of a proposal outline with jOOQ. Every query carries the
 * workspace id, together with either the outline id or the requirement id. A requirement is
 * removed by setting STATUS to REMOVED, and the active finders filter on STATUS equal to ACTIVE;
 * only deleteByOutlineId removes rows outright. Inserts fill the created date when it is absent,
 * and updates stamp the modified date. Relevance is assigned by list position, which maps to the
 * 1-based ORDER_INDEX.
 */
package com.calvitra.proposaloutline.repository;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.daos.ProposalOutlineRequirementDao;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineRequirement;
import com.calvitra.documentstore.db.tables.records.ProposalOutlineRequirementRecord;
import com.calvitra.proposaloutline.dto.RequirementRelevance;
import com.calvitra.proposaloutline.dto.RequirementStatus;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.Query;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class ProposalOutlineRequirementRepository {

    private final DSLContext dslContext;
    private final ProposalOutlineRequirementDao proposalOutlineRequirementDao;

    public ProposalOutlineRequirementRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
        // The DAO shares the context's configuration, so DAO inserts and DSL updates run with the
        // same connection settings.
        this.proposalOutlineRequirementDao = new ProposalOutlineRequirementDao(this.dslContext.configuration());
    }

    public List<ProposalOutlineRequirement> findByOutlineId(Integer proposalOutlineId, Integer workspaceId) {
        // Rows of every status, REMOVED included, are returned in ORDER_INDEX order.
        return dslContext.selectFrom(Tables.PROPOSAL_OUTLINE_REQUIREMENT)
                .where(Tables.PROPOSAL_OUTLINE_REQUIREMENT.PROPOSAL_OUTLINE_ID.eq(proposalOutlineId))
                .and(Tables.PROPOSAL_OUTLINE_REQUIREMENT.WORKSPACE_ID.eq(workspaceId))
                .orderBy(Tables.PROPOSAL_OUTLINE_REQUIREMENT.ORDER_INDEX)
                .fetchInto(ProposalOutlineRequirement.class);
    }

    /** Active requirements ordered by order index. */
    public List<ProposalOutlineRequirement> findActiveByOutlineId(Integer proposalOutlineId, Integer workspaceId) {
        return dslContext.selectFrom(Tables.PROPOSAL_OUTLINE_REQUIREMENT)
                .where(Tables.PROPOSAL_OUTLINE_REQUIREMENT.PROPOSAL_OUTLINE_ID.eq(proposalOutlineId))
                .and(Tables.PROPOSAL_OUTLINE_REQUIREMENT.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.PROPOSAL_OUTLINE_REQUIREMENT.STATUS.eq(RequirementStatus.ACTIVE.name()))
                .orderBy(Tables.PROPOSAL_OUTLINE_REQUIREMENT.ORDER_INDEX)
                .fetchInto(ProposalOutlineRequirement.class);
    }

    public Optional<ProposalOutlineRequirement> findById(Integer requirementId, Integer workspaceId) {
        // fetchOneInto yields null when no row matches, so a requirement in another workspace
        // reads as empty, the same as a missing ID.
        ProposalOutlineRequirement requirement = dslContext.selectFrom(Tables.PROPOSAL_OUTLINE_REQUIREMENT)
                .where(Tables.PROPOSAL_OUTLINE_REQUIREMENT.ID.eq(requirementId))
                .and(Tables.PROPOSAL_OUTLINE_REQUIREMENT.WORKSPACE_ID.eq(workspaceId))
                .fetchOneInto(ProposalOutlineRequirement.class);
        return Optional.ofNullable(requirement);
    }

    public ProposalOutlineRequirement create(ProposalOutlineRequirement requirement) {
        // A created date already set by the caller is kept, and only a null one is stamped. The
        // same object is returned after the DAO insert.
        if (requirement.getCreatedDate() == null) {
            requirement.setCreatedDate(OffsetDateTime.now());
        }
        proposalOutlineRequirementDao.insert(requirement);
        return requirement;
    }

    public void batchInsert(List<ProposalOutlineRequirement> requirements) {
        if (requirements == null || requirements.isEmpty()) {
            return;
        }
        // One timestamp is taken for the whole batch, so every row stamped here gets the same
        // created date.
        OffsetDateTime now = OffsetDateTime.now();
        requirements.forEach(r -> {
            if (r.getCreatedDate() == null) {
                r.setCreatedDate(now);
            }
        });
        proposalOutlineRequirementDao.insert(requirements);
        // The outline in the log comes from the first row only; the empty case has already
        // returned above.
        log.info("Inserted {} requirements for outline {}", requirements.size(),
                requirements.get(0).getProposalOutlineId());
    }

    /**
     * Applies per-position relevance in one batch. Scoped by
     * outline + workspace + order index; positions its outline doesn't have match nothing.
     *
     * @return the number of rows updated
     */
    public int batchUpdateRelevance(Integer proposalOutlineId, Integer workspaceId,
                                    List<RequirementRelevance> relevanceByIndex) {
        // A null or empty list returns 0 before any statement is built.
        if (relevanceByIndex == null || relevanceByIndex.isEmpty()) {
            return 0;
        }
        List<Query> updates = new ArrayList<>();
        // List position i targets ORDER_INDEX i + 1. For example, [a, null, b] updates ORDER_INDEX
        // 1 to a and ORDER_INDEX 3 to b, and leaves ORDER_INDEX 2 untouched.
        for (int i = 0; i < relevanceByIndex.size(); i++) {
            RequirementRelevance relevance = relevanceByIndex.get(i);
            // A null entry is skipped, but the index still advances, so later entries keep their
            // positions.
            if (relevance == null) {
                continue;
            }
            updates.add(dslContext.update(Tables.PROPOSAL_OUTLINE_REQUIREMENT)
                    .set(Tables.PROPOSAL_OUTLINE_REQUIREMENT.RELEVANCE, relevance.name())
                    .where(Tables.PROPOSAL_OUTLINE_REQUIREMENT.PROPOSAL_OUTLINE_ID.eq(proposalOutlineId))
                    .and(Tables.PROPOSAL_OUTLINE_REQUIREMENT.WORKSPACE_ID.eq(workspaceId))
                    .and(Tables.PROPOSAL_OUTLINE_REQUIREMENT.ORDER_INDEX.eq(i + 1)));
        }
        // When every entry was null, no batch is sent and 0 is returned.
        if (updates.isEmpty()) {
            return 0;
        }
        // The batch returns one count per statement. Only positive counts are summed, so zero
        // matches and negative driver codes, such as JDBC's no-info value, add nothing. If two
        // rows share an ORDER_INDEX, one statement counts both.
        int updated = Arrays.stream(dslContext.batch(updates).execute())
                .filter(count -> count > 0)
                .sum();
        // The second number counts every list entry, nulls included, so it can exceed the number
        // of statements sent.
        log.info("Applied relevance to {} of {} requirement(s) for outline {}", updated,
                relevanceByIndex.size(), proposalOutlineId);
        return updated;
    }

    /** Explicit-SET update that preserves ID, outline, workspace, and provenance. */
    public int update(ProposalOutlineRequirement requirement, Integer workspaceId) {
        // The modified date is set on the caller's object itself, before it is copied into the
        // record.
        requirement.setModifiedDate(OffsetDateTime.now());
        // newRecord copies every field of the pojo and marks each one as changed. The
        // changed(false) calls below keep these five columns out of the SET clause, whatever
        // values the pojo holds. Every other column is written from the object, nulls included, so
        // the caller should pass a fully loaded requirement.
        ProposalOutlineRequirementRecord row =
                dslContext.newRecord(Tables.PROPOSAL_OUTLINE_REQUIREMENT, requirement);
        row.changed(Tables.PROPOSAL_OUTLINE_REQUIREMENT.ID, false);
        row.changed(Tables.PROPOSAL_OUTLINE_REQUIREMENT.PROPOSAL_OUTLINE_ID, false);
        row.changed(Tables.PROPOSAL_OUTLINE_REQUIREMENT.WORKSPACE_ID, false);
        row.changed(Tables.PROPOSAL_OUTLINE_REQUIREMENT.AI_REQUIREMENT_TYPE_ID, false);
        row.changed(Tables.PROPOSAL_OUTLINE_REQUIREMENT.CREATED_BY, false);
        return dslContext.update(Tables.PROPOSAL_OUTLINE_REQUIREMENT)
                .set(row)
                .where(Tables.PROPOSAL_OUTLINE_REQUIREMENT.ID.eq(requirement.getId()))
                .and(Tables.PROPOSAL_OUTLINE_REQUIREMENT.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    /** Soft-deletes only ACTIVE-row IDs; non-active submitted IDs no-op. */
    public int batchSoftDelete(Collection<Integer> requirementIds, Integer proposalOutlineId,
                               Integer workspaceId, String modifiedBy) {
        // A null or empty collection returns 0 without building an IN clause.
        if (requirementIds == null || requirementIds.isEmpty()) {
            return 0;
        }
        // The ACTIVE condition makes repeat calls no-ops. For IDs {3, 4} where 4 is already
        // REMOVED, only 3 changes, and the method returns 1.
        return dslContext.update(Tables.PROPOSAL_OUTLINE_REQUIREMENT)
                .set(Tables.PROPOSAL_OUTLINE_REQUIREMENT.STATUS, RequirementStatus.REMOVED.name())
                .set(Tables.PROPOSAL_OUTLINE_REQUIREMENT.MODIFIED_BY, modifiedBy)
                .set(Tables.PROPOSAL_OUTLINE_REQUIREMENT.MODIFIED_DATE, OffsetDateTime.now())
                .where(Tables.PROPOSAL_OUTLINE_REQUIREMENT.ID.in(requirementIds))
                .and(Tables.PROPOSAL_OUTLINE_REQUIREMENT.PROPOSAL_OUTLINE_ID.eq(proposalOutlineId))
                .and(Tables.PROPOSAL_OUTLINE_REQUIREMENT.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.PROPOSAL_OUTLINE_REQUIREMENT.STATUS.eq(RequirementStatus.ACTIVE.name()))
                .execute();
    }

    public int updateType(Integer requirementId, Integer workspaceId, Integer requirementTypeId,
                          String origin, String modifiedBy) {
        // This update has no status condition, so it also changes REMOVED rows. It returns 0 when
        // the ID and workspace match no row.
        return dslContext.update(Tables.PROPOSAL_OUTLINE_REQUIREMENT)
                .set(Tables.PROPOSAL_OUTLINE_REQUIREMENT.REQUIREMENT_TYPE_ID, requirementTypeId)
                .set(Tables.PROPOSAL_OUTLINE_REQUIREMENT.ORIGIN, origin)
                .set(Tables.PROPOSAL_OUTLINE_REQUIREMENT.MODIFIED_BY, modifiedBy)
                .set(Tables.PROPOSAL_OUTLINE_REQUIREMENT.MODIFIED_DATE, OffsetDateTime.now())
                .where(Tables.PROPOSAL_OUTLINE_REQUIREMENT.ID.eq(requirementId))
                .and(Tables.PROPOSAL_OUTLINE_REQUIREMENT.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    public int softDelete(Integer requirementId, Integer workspaceId) {
        // Unlike batchSoftDelete, there is no outline or status condition and MODIFIED_BY is not
        // set. Calling this again on a REMOVED row still matches it, bumps MODIFIED_DATE and
        // counts it.
        return dslContext.update(Tables.PROPOSAL_OUTLINE_REQUIREMENT)
                .set(Tables.PROPOSAL_OUTLINE_REQUIREMENT.STATUS, RequirementStatus.REMOVED.name())
                .set(Tables.PROPOSAL_OUTLINE_REQUIREMENT.MODIFIED_DATE, OffsetDateTime.now())
                .where(Tables.PROPOSAL_OUTLINE_REQUIREMENT.ID.eq(requirementId))
                .and(Tables.PROPOSAL_OUTLINE_REQUIREMENT.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    /** Hard-deletes every requirement of the outline. */
    public void deleteByOutlineId(Integer proposalOutlineId, Integer workspaceId) {
        // This removes ACTIVE and REMOVED rows alike. The link deletes in
        // ProposalOutlineItemRequirementRepository find their rows through these requirements, so
        // clear the links first.
        int deleted = dslContext.deleteFrom(Tables.PROPOSAL_OUTLINE_REQUIREMENT)
                .where(Tables.PROPOSAL_OUTLINE_REQUIREMENT.PROPOSAL_OUTLINE_ID.eq(proposalOutlineId))
                .and(Tables.PROPOSAL_OUTLINE_REQUIREMENT.WORKSPACE_ID.eq(workspaceId))
                .execute();
        log.debug("Hard-deleted {} requirements for outline {}", deleted, proposalOutlineId);
    }
}
