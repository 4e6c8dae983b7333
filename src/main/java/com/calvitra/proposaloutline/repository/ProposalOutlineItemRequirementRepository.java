/*
 * Stores and queries the rows that link outline items to requirements, using jOOQ. The link rows
 * are never filtered by outline or workspace directly: each read and delete reaches them through
 * the requirement table, by join, subquery or correlated NOT EXISTS, matched on outline id and
 * workspace id. Inserts go through the generated DAO, and the finders and deletes go through the
 * same DSLContext. Because of this requirement-based scoping, link deletes for an outline must run
 * while its requirement rows still exist.
 */
package com.calvitra.proposaloutline.repository;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.daos.ProposalOutlineItemRequirementDao;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineItemRequirement;
import com.calvitra.proposaloutline.dto.RequirementStatus;

import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class ProposalOutlineItemRequirementRepository {

    private final DSLContext dslContext;
    private final ProposalOutlineItemRequirementDao proposalOutlineItemRequirementDao;

    public ProposalOutlineItemRequirementRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
        // The DAO is built from the context's own configuration, so its inserts use the same
        // connection and settings as the hand-written queries below.
        this.proposalOutlineItemRequirementDao = new ProposalOutlineItemRequirementDao(this.dslContext.configuration());
    }

    public void batchInsert(List<ProposalOutlineItemRequirement> links) {
        // A null or empty list returns before any statement is built, so nothing reaches the
        // database.
        if (links == null || links.isEmpty()) {
            return;
        }
        proposalOutlineItemRequirementDao.insert(links);
        log.debug("Inserted {} item-requirement links", links.size());
    }

    /** All item-requirement links whose requirement belongs to the given outline. */
    public List<ProposalOutlineItemRequirement> findByOutlineId(Integer proposalOutlineId, Integer workspaceId) {
        // Only the link table's fields are selected, so the joined requirement columns never reach
        // the mapping into the link pojo. A link whose requirement belongs to another outline or
        // workspace fails the join and is left out.
        return dslContext.select(Tables.PROPOSAL_OUTLINE_ITEM_REQUIREMENT.fields())
                .from(Tables.PROPOSAL_OUTLINE_ITEM_REQUIREMENT)
                .join(Tables.PROPOSAL_OUTLINE_REQUIREMENT)
                .on(Tables.PROPOSAL_OUTLINE_ITEM_REQUIREMENT.REQUIREMENT_ID
                        .eq(Tables.PROPOSAL_OUTLINE_REQUIREMENT.ID))
                .where(Tables.PROPOSAL_OUTLINE_REQUIREMENT.PROPOSAL_OUTLINE_ID.eq(proposalOutlineId))
                .and(Tables.PROPOSAL_OUTLINE_REQUIREMENT.WORKSPACE_ID.eq(workspaceId))
                .fetchInto(ProposalOutlineItemRequirement.class);
    }

    /**
     * Removes links for the given requirement IDs.
     * {@code proposalOutlineId}/{@code workspaceId} scope the delete to rows that belong to
     * this outline.
     *
     * @return the number of links removed
     */
    public int deleteByRequirementIds(Integer proposalOutlineId, Integer workspaceId,
                                      Collection<Integer> requirementIds) {
        // An empty or null collection returns 0 without a query, so no IN clause is built from an
        // empty list.
        if (requirementIds == null || requirementIds.isEmpty()) {
            return 0;
        }
        // The subquery narrows the given IDs to requirements of this outline and workspace. For
        // example, with IDs {5, 9} where only 5 belongs to the outline, only links to requirement
        // 5 are deleted and 9 is ignored.
        return dslContext.deleteFrom(Tables.PROPOSAL_OUTLINE_ITEM_REQUIREMENT)
                .where(Tables.PROPOSAL_OUTLINE_ITEM_REQUIREMENT.REQUIREMENT_ID.in(
                        dslContext.select(Tables.PROPOSAL_OUTLINE_REQUIREMENT.ID)
                                .from(Tables.PROPOSAL_OUTLINE_REQUIREMENT)
                                .where(Tables.PROPOSAL_OUTLINE_REQUIREMENT.ID.in(requirementIds))
                                .and(Tables.PROPOSAL_OUTLINE_REQUIREMENT.PROPOSAL_OUTLINE_ID.eq(proposalOutlineId))
                                .and(Tables.PROPOSAL_OUTLINE_REQUIREMENT.WORKSPACE_ID.eq(workspaceId))))
                .execute();
    }

    public void deleteByOutlineId(Integer proposalOutlineId, Integer workspaceId) {
        // Run this before the requirement rows of the outline are hard-deleted: once they are
        // gone, the subquery matches nothing and the links stay behind.
        int deleted = dslContext.deleteFrom(Tables.PROPOSAL_OUTLINE_ITEM_REQUIREMENT)
                .where(Tables.PROPOSAL_OUTLINE_ITEM_REQUIREMENT.REQUIREMENT_ID.in(
                        dslContext.select(Tables.PROPOSAL_OUTLINE_REQUIREMENT.ID)
                                .from(Tables.PROPOSAL_OUTLINE_REQUIREMENT)
                                .where(Tables.PROPOSAL_OUTLINE_REQUIREMENT.PROPOSAL_OUTLINE_ID.eq(proposalOutlineId))
                                .and(Tables.PROPOSAL_OUTLINE_REQUIREMENT.WORKSPACE_ID.eq(workspaceId))))
                .execute();
        log.debug("Deleted {} item-requirement links for outline {}", deleted, proposalOutlineId);
    }

    /** IDs of active requirements with no item links, ordered by order index. */
    public List<Integer> findUncoveredRequirementIds(Integer proposalOutlineId, Integer workspaceId) {
        // The NOT EXISTS is correlated on the outer requirement ID, so any single link makes a
        // requirement count as covered. Requirements that are not ACTIVE are never returned, even
        // when they have no links.
        return dslContext.select(Tables.PROPOSAL_OUTLINE_REQUIREMENT.ID)
                .from(Tables.PROPOSAL_OUTLINE_REQUIREMENT)
                .where(Tables.PROPOSAL_OUTLINE_REQUIREMENT.PROPOSAL_OUTLINE_ID.eq(proposalOutlineId))
                .and(Tables.PROPOSAL_OUTLINE_REQUIREMENT.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.PROPOSAL_OUTLINE_REQUIREMENT.STATUS.eq(RequirementStatus.ACTIVE.name()))
                .and(DSL.notExists(
                        dslContext.selectOne()
                                .from(Tables.PROPOSAL_OUTLINE_ITEM_REQUIREMENT)
                                .where(Tables.PROPOSAL_OUTLINE_ITEM_REQUIREMENT.REQUIREMENT_ID
                                        .eq(Tables.PROPOSAL_OUTLINE_REQUIREMENT.ID))))
                .orderBy(Tables.PROPOSAL_OUTLINE_REQUIREMENT.ORDER_INDEX)
                .fetchInto(Integer.class);
    }
}
