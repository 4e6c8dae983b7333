/*
 * Describes, for each entity type, which tables and columns the repository must query, so
 * EntitySummaryRepository can build the same queries for every type. The link records name columns
 * rather than tables, and each table is derived from its column. Null owner types and a null
 * acronym link switch the matching parts of the summary off.
 */
package com.calvitra.entitysummary.repository;

import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record1;
import org.jooq.Select;
import org.jooq.Table;
import org.jooq.TableField;

/**
 * Where one entity type's summary data lives.
 *
 * @param owner                 the entity's own row -- every report count is pinned to it
 * @param reports               the link of each report counted
 * @param matrixShredOwner      the Matrix Shred column holding this entity's id
 * @param outlineOwnerType      the outline owner type of this entity, or {@code null} when the
 *                              entity does not own an outline
 * @param taOwnerType           the {@code ta_analyses.owner_type} of this entity, or {@code null}
 *                              when the entity has no Technical Alignment
 * @param documents             which documents the entity holds
 */
record SummarySource(OwnerScope owner,
                     ReportLinks reports,
                     TableField<?, Integer> matrixShredOwner,
                     OutlineOwnerType outlineOwnerType,
                     TaOwnerType taOwnerType,
                     CandidateDocuments documents) {

    /**
     * A link table, given by its owner-side and target-side id columns.
     */
    record EntityLink(TableField<?, Integer> ownerId, TableField<?, Integer> targetId) {
        /**
         * The table is taken from ownerId alone, so both columns must belong to the same link
         * table.
         */
        Table<?> table() {
            return ownerId.getTable();
        }
    }

    /**
     * The reports counted, by their link to this entity. {@code acronym} is {@code null} when the
     * entity type has no acronym report link.
     */
    record ReportLinks(EntityLink shredding, EntityLink compare, EntityLink acronym) {
    }

    /**
     * The entity's own row: its id column, its workspace column, and an extra condition that row
     * must meet.
     */
    record OwnerScope(TableField<?, Integer> id, TableField<?, Integer> workspaceId,
                      Condition alsoRequired) {

        /** The asked-for id in the given workspace. */
        Condition matches(int workspaceId, int entityId) {
            // All three conditions are ANDed, so alsoRequired narrows every report count that uses
            // this scope.
            return id().eq(entityId).and(this.workspaceId().eq(workspaceId)).and(alsoRequired);
        }

        /**
         * Returns the id column's table. The repository joins this table to test id, workspaceId
         * and alsoRequired, so workspaceId must belong to the same table.
         */
        Table<?> table() {
            return id().getTable();
        }
    }

    /**
     * Selects the ids of the documents this entity holds.
     */
    @FunctionalInterface
    interface CandidateDocuments {
        /**
         * Must return a single integer column of document ids, because the result is used as the
         * right side of an IN. Duplicate ids cause no extra rows there.
         */
        Select<? extends Record1<Integer>> ids(DSLContext dsl, int workspaceId, int entityId);
    }
}
