/*
 * Reads and changes which style guide each workspace entity points at, across the opportunity,
 * proposal, contract and miscellaneous analysis tables. EntityTable maps an entity type to its
 * table and its id, workspace id and style guide id columns, so every query is written once and
 * applied to whichever table the type selects. Every query filters on the workspace id as well as
 * the entity id, so ids from other workspaces read as absent and are never updated. The lock
 * methods use SELECT ... FOR UPDATE and only hold their locks inside a caller's transaction;
 * countUsing and reassign loop over all four tables and add up the per-table results.
 */
package com.calvitra.styleguide.repository;

import static com.calvitra.documentstore.db.Tables.CONTRACT;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;

import com.calvitra.nextgen.domain.enums.AssignableEntityType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Table;
import org.jooq.TableField;
import org.springframework.stereotype.Repository;

/**
 * Reads and writes the style guide assigned to workspace entities.
 */
@Repository
@RequiredArgsConstructor
public class EntityStyleGuideRepository {

    /**
     * The table of an entity type that holds a style guide, with its id, workspace id and style
     * guide id columns.
     */
    private record EntityTable(Table<?> table,
                               TableField<?, Integer> id,
                               TableField<?, Integer> workspaceId,
                               TableField<?, Integer> styleGuideId) {

        /**
         * Covers every AssignableEntityType value, so a new enum value makes this switch fail to
         * compile until it is mapped or rejected.
         */
        static EntityTable of(final AssignableEntityType entityType) {
            return switch (entityType) {
                case OPPORTUNITY -> new EntityTable(OPPORTUNITY,
                                                    OPPORTUNITY.ID,
                                                    OPPORTUNITY.WORKSPACE_ID,
                                                    OPPORTUNITY.STYLE_GUIDE_ID);
                case PROPOSAL -> new EntityTable(PROPOSAL,
                                                 PROPOSAL.ID,
                                                 PROPOSAL.WORKSPACE_ID,
                                                 PROPOSAL.STYLE_GUIDE_ID);
                case CONTRACT -> new EntityTable(CONTRACT,
                                                 CONTRACT.ID,
                                                 CONTRACT.WORKSPACE_ID,
                                                 CONTRACT.STYLE_GUIDE_ID);
                case MISC_ANALYSIS -> new EntityTable(MISC_ANALYSIS,
                                                      MISC_ANALYSIS.ID,
                                                      MISC_ANALYSIS.WORKSPACE_ID,
                                                      MISC_ANALYSIS.STYLE_GUIDE_ID);
                // Reached if a caller skips checking STYLE_GUIDE_ENTITY_TYPES; the unchecked
                // exception surfaces as a programming error rather than a not-found result.
                case PROPOSAL_OUTLINE_ITEM ->
                        throw new IllegalArgumentException("A proposal outline item has no style guide");
            };
        }

    }

    /**
     * The only entity types that may carry a style guide.
     */
    public static final Set<AssignableEntityType> STYLE_GUIDE_ENTITY_TYPES = Collections.unmodifiableSet(
            EnumSet.of(
                    AssignableEntityType.OPPORTUNITY,
                    AssignableEntityType.PROPOSAL,
                    AssignableEntityType.CONTRACT,
                    AssignableEntityType.MISC_ANALYSIS
            )
    );

    /**
     * Every query goes through this context, so the lock methods join whatever transaction it is
     * running in.
     */
    private final DSLContext dslContext;

    /**
     * Unlocked, for reading the assignment alone.
     */
    public Optional<Integer> findStyleGuideId(final AssignableEntityType entityType,
                                              final int workspaceId,
                                              final int entityId) {
        // Throws IllegalArgumentException for PROPOSAL_OUTLINE_ITEM before any query runs.
        final EntityTable entity = EntityTable.of(entityType);

        // The workspace is matched as well as the entity, so an id belonging to another workspace
        // returns nothing rather than that workspace's assignment.
        return dslContext.select(entity.styleGuideId())
                         .from(entity.table())
                         .where(entity.id().eq(entityId))
                         .and(entity.workspaceId().eq(workspaceId))
                         .fetchOptional(entity.styleGuideId());
    }

    /**
     * The assigned style guide, with the entity's row locked for update. Must be called inside a
     * transaction.
     */
    public Optional<Integer> lockStyleGuideId(final AssignableEntityType entityType,
                                              final int workspaceId,
                                              final int entityId) {
        // Same lookup as findStyleGuideId, but the row lock is held until the surrounding
        // transaction ends, so a concurrent assignment to the same entity waits.
        final EntityTable entity = EntityTable.of(entityType);

        // Outside a transaction the lock would be released as soon as the statement finishes,
        // protecting nothing.
        return dslContext.select(entity.styleGuideId())
                         .from(entity.table())
                         .where(entity.id().eq(entityId))
                         .and(entity.workspaceId().eq(workspaceId))
                         .forUpdate()
                         .fetchOptional(entity.styleGuideId());
    }

    /**
     * Every proposal's style guide, locked in ascending id order.
     *
     * @return proposal id to style guide id
     */
    public Map<Integer, Integer> lockStyleGuideIdsOfProposals(final int workspaceId,
                                                              final int opportunityId) {
        // Ordering by id before FOR UPDATE makes two transactions locking the same opportunity's
        // proposals take row locks in the same sequence, so neither holds one row while waiting on
        // another that the other holds.
        return dslContext.select(PROPOSAL.ID, PROPOSAL.STYLE_GUIDE_ID)
                         .from(PROPOSAL)
                         .where(PROPOSAL.OPPORTUNITY_ID.eq(opportunityId))
                         .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                         .orderBy(PROPOSAL.ID)
                         .forUpdate()
                         .fetchMap(PROPOSAL.ID, PROPOSAL.STYLE_GUIDE_ID);
    }

    /**
     * @return the number of rows updated, zero when the entity doesn't exist
     */
    public int updateStyleGuideId(final AssignableEntityType entityType,
                                  final int workspaceId,
                                  final int entityId,
                                  final int styleGuideId) {
        // A missing entity and an entity in another workspace both give zero, so callers tell
        // not-found apart by the count.
        final EntityTable entity = EntityTable.of(entityType);

        return dslContext.update(entity.table())
                         .set(entity.styleGuideId(), styleGuideId)
                         .where(entity.id().eq(entityId))
                         .and(entity.workspaceId().eq(workspaceId))
                         .execute();
    }

    /**
     * The opportunity that owns a proposal, for requests addressed by proposal id.
     */
    public Optional<Integer> findOpportunityIdOfProposal(final int workspaceId, final int proposalId) {
        // Empty when the proposal doesn't exist or belongs to another workspace.
        return dslContext.select(PROPOSAL.OPPORTUNITY_ID)
                         .from(PROPOSAL)
                         .where(PROPOSAL.ID.eq(proposalId))
                         .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                         .fetchOptional(PROPOSAL.OPPORTUNITY_ID);
    }

    /**
     * The proposals of an opportunity, in ascending id order.
     */
    public List<Integer> findProposalIdsOfOpportunity(final int workspaceId, final int opportunityId) {
        // Unlocked counterpart of lockStyleGuideIdsOfProposals, returning ids only; an opportunity
        // with no proposals gives an empty list.
        return dslContext.select(PROPOSAL.ID)
                         .from(PROPOSAL)
                         .where(PROPOSAL.OPPORTUNITY_ID.eq(opportunityId))
                         .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                         .orderBy(PROPOSAL.ID)
                         .fetch(PROPOSAL.ID);
    }

    /**
     * How many entities in the workspace use the style guide, across every assignable type.
     */
    public int countUsing(final int workspaceId, final int styleGuideId) {
        // Runs one count query per table; if style guide 5 is used by 2 opportunities and 3
        // proposals in the workspace, the result is 2 + 3 + 0 + 0 = 5.
        return STYLE_GUIDE_ENTITY_TYPES.stream()
                                       .mapToInt(entityType -> countInTable(entityType, workspaceId, styleGuideId))
                                       .sum();
    }

    /**
     * @return the number of entities reassigned
     */
    public int reassign(final int workspaceId, final int fromStyleGuideId, final int toStyleGuideId) {
        // Runs four separate UPDATE statements, which are all-or-nothing only when the caller
        // wraps them in one transaction.
        return STYLE_GUIDE_ENTITY_TYPES.stream()
                                       .mapToInt(entityType -> reassignInTable(entityType, workspaceId, fromStyleGuideId, toStyleGuideId))
                                       .sum();
    }

    private int countInTable(final AssignableEntityType entityType,
                             final int workspaceId,
                             final int styleGuideId) {
        final EntityTable entity = EntityTable.of(entityType);

        // The workspace filter keeps entities of other workspaces that use the same style guide id
        // out of the count.
        return dslContext.fetchCount(entity.table(), entity.workspaceId().eq(workspaceId)
                                                           .and(entity.styleGuideId().eq(styleGuideId)));
    }

    private int reassignInTable(final AssignableEntityType entityType,
                                final int workspaceId,
                                final int fromStyleGuideId,
                                final int toStyleGuideId) {
        final EntityTable entity = EntityTable.of(entityType);

        // With from 5 and to 9 in workspace 3, only workspace 3 rows pointing at 5 change; rows
        // already on 9 and other workspaces are left alone.
        return dslContext.update(entity.table())
                         .set(entity.styleGuideId(), toStyleGuideId)
                         .where(entity.workspaceId().eq(workspaceId))
                         .and(entity.styleGuideId().eq(fromStyleGuideId))
                         .execute();
    }

}
