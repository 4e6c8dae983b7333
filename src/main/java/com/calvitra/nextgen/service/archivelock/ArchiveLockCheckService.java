/*
 * Finds the documents and reports under a record that other users hold locked, and refuses to
 * archive the record while there are any. Locks held by the archiving user do not block.
 */
package com.calvitra.nextgen.service.archivelock;

import static com.calvitra.documentstore.db.Tables.ACRONYM_REPORT;
import static com.calvitra.documentstore.db.Tables.AMENDMENT_REPORT;
import static com.calvitra.documentstore.db.Tables.CONTRACT_AMENDMENT;
import static com.calvitra.documentstore.db.Tables.CONTRACT_DOCS;
import static com.calvitra.documentstore.db.Tables.CONTRACT_SHREDDING;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_ACRONYM;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_AMENDMENT;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_DOCS;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_SHREDDING;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_AMENDMENT;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DOCS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SHREDDING;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_ACRONYM;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_AMENDMENT;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DOCS;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_SHREDDING;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT;

import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.SubEntityTypeEnum;
import com.calvitra.nextgen.dto.LockedItem;
import com.calvitra.nextgen.exception.EntityArchiveLockedException;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Service;

/**
 * Builds one jOOQ query per kind of lockable item, all through a single generic helper. The helper
 * joins the item table to the record's link table and keeps rows held by another user or by no
 * named user. The record kind decides which link tables are queried. assertNoLockedItems turns any
 * non-empty result into one exception that carries every item found.
 */
@Service
@RequiredArgsConstructor
public class ArchiveLockCheckService {

    /**
     * The only state of this class; every check is a read through this jOOQ context.
     */
    private final DSLContext dslContext;

    public void assertNoLockedItems(EntityTypeEnum entityType, int entityId, int workspaceId, String username)
            throws EntityArchiveLockedException {
        // An empty list returns normally. Otherwise all blockers go into a single exception rather
        // than the first one alone.
        List<LockedItem> lockedItems = findLockedItems(entityType, entityId, workspaceId, username);
        if (!lockedItems.isEmpty()) {
            throw new EntityArchiveLockedException(lockedItems);
        }
    }

    /**
     * Documents, shredding reports, compare reports and acronym reports linked to the record that
     * are locked by someone other than the user, in that order.
     */
    public List<LockedItem> findLockedItems(EntityTypeEnum entityType, int entityId, int workspaceId, String username) {
        List<LockedItem> items = new ArrayList<>();
        // Opportunities and contracts check three kinds of item. Proposals and misc analyses also
        // check acronym reports, four kinds in all.
        switch (entityType) {
            case OPPORTUNITY -> {
                // Each call names the link table, its column for the record id and its column for
                // the item id.
                items.addAll(documents(entityType, entityId, workspaceId, username, OPPORTUNITY_DOCS,
                        OPPORTUNITY_DOCS.OPPORTUNITY_ID, OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID));
                items.addAll(shredReports(entityType, entityId, username, OPPORTUNITY_SHREDDING,
                        OPPORTUNITY_SHREDDING.OPPORTUNITY_ID, OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID));
                items.addAll(amendmentReports(entityType, entityId, username, OPPORTUNITY_AMENDMENT,
                        OPPORTUNITY_AMENDMENT.OPPORTUNITY_ID, OPPORTUNITY_AMENDMENT.AMENDMENT_REPORT_ID));
            }
            case PROPOSAL -> {
                items.addAll(documents(entityType, entityId, workspaceId, username, PROPOSAL_DOCS,
                        PROPOSAL_DOCS.PROPOSAL_ID, PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID));
                items.addAll(shredReports(entityType, entityId, username, PROPOSAL_SHREDDING,
                        PROPOSAL_SHREDDING.PROPOSAL_ID, PROPOSAL_SHREDDING.SHREDDING_REPORT_ID));
                items.addAll(amendmentReports(entityType, entityId, username, PROPOSAL_AMENDMENT,
                        PROPOSAL_AMENDMENT.PROPOSAL_ID, PROPOSAL_AMENDMENT.AMENDMENT_REPORT_ID));
                items.addAll(acronymReports(entityType, entityId, username, PROPOSAL_ACRONYM,
                        PROPOSAL_ACRONYM.PROPOSAL_ID, PROPOSAL_ACRONYM.ACRONYM_REPORT_ID));
            }
            case CONTRACT -> {
                items.addAll(documents(entityType, entityId, workspaceId, username, CONTRACT_DOCS,
                        CONTRACT_DOCS.CONTRACT_ID, CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID));
                items.addAll(shredReports(entityType, entityId, username, CONTRACT_SHREDDING,
                        CONTRACT_SHREDDING.CONTRACT_ID, CONTRACT_SHREDDING.SHREDDING_REPORT_ID));
                items.addAll(amendmentReports(entityType, entityId, username, CONTRACT_AMENDMENT,
                        CONTRACT_AMENDMENT.CONTRACT_ID, CONTRACT_AMENDMENT.AMENDMENT_REPORT_ID));
            }
            case MISC_ANALYSIS -> {
                items.addAll(documents(entityType, entityId, workspaceId, username, MISC_ANALYSIS_DOCS,
                        MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID, MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID));
                items.addAll(shredReports(entityType, entityId, username, MISC_ANALYSIS_SHREDDING,
                        MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID, MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID));
                items.addAll(amendmentReports(entityType, entityId, username, MISC_ANALYSIS_AMENDMENT,
                        MISC_ANALYSIS_AMENDMENT.MISC_ANALYSIS_ID, MISC_ANALYSIS_AMENDMENT.AMENDMENT_REPORT_ID));
                items.addAll(acronymReports(entityType, entityId, username, MISC_ANALYSIS_ACRONYM,
                        MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID, MISC_ANALYSIS_ACRONYM.ACRONYM_REPORT_ID));
            }
            // Any other kind leaves the list empty, so assertNoLockedItems passes for it.
            default -> {
                // Other kinds hold nothing that can be locked.
            }
        }
        // Items are grouped by kind in call order, and each group is sorted by item id.
        return items;
    }

    private List<LockedItem> documents(EntityTypeEnum entityType, int entityId, int workspaceId, String username,
                                       Table<?> link, Field<Integer> ownerId, Field<Integer> documentId) {
        // Only documents carry a workspace filter, on NEXTGEN_DOCUMENT.WORKSPACE_ID. The report
        // kinds pass DSL.noCondition, which adds nothing to the WHERE clause.
        return locked(entityType, entityId, SubEntityTypeEnum.DOCUMENT, NEXTGEN_DOCUMENT, NEXTGEN_DOCUMENT.ID,
                NEXTGEN_DOCUMENT.NAME, NEXTGEN_DOCUMENT.LOCKED, NEXTGEN_DOCUMENT.UPDATED_BY, link, ownerId, documentId,
                username, NEXTGEN_DOCUMENT.WORKSPACE_ID.eq(workspaceId));
    }

    private List<LockedItem> shredReports(EntityTypeEnum entityType, int entityId, String username,
                                          Table<?> link, Field<Integer> ownerId, Field<Integer> reportId) {
        return locked(entityType, entityId, SubEntityTypeEnum.SHREDDING_REPORT, SHREDDING_REPORT, SHREDDING_REPORT.ID,
                SHREDDING_REPORT.NAME, SHREDDING_REPORT.LOCKED, SHREDDING_REPORT.UPDATED_BY, link, ownerId, reportId,
                username, DSL.noCondition());
    }

    private List<LockedItem> amendmentReports(EntityTypeEnum entityType, int entityId, String username,
                                              Table<?> link, Field<Integer> ownerId, Field<Integer> reportId) {
        return locked(entityType, entityId, SubEntityTypeEnum.AMENDMENT_REPORT, AMENDMENT_REPORT, AMENDMENT_REPORT.ID,
                AMENDMENT_REPORT.NAME, AMENDMENT_REPORT.LOCKED, AMENDMENT_REPORT.UPDATED_BY, link, ownerId, reportId,
                username, DSL.noCondition());
    }

    private List<LockedItem> acronymReports(EntityTypeEnum entityType, int entityId, String username,
                                            Table<?> link, Field<Integer> ownerId, Field<Integer> reportId) {
        return locked(entityType, entityId, SubEntityTypeEnum.ACRONYM_REPORT, ACRONYM_REPORT, ACRONYM_REPORT.ID,
                ACRONYM_REPORT.NAME, ACRONYM_REPORT.LOCKED, ACRONYM_REPORT.UPDATED_BY, link, ownerId, reportId,
                username, DSL.noCondition());
    }

    /**
     * Generic over the table and columns, so every kind of item shares one query shape. The item's
     * UPDATED_BY column is read as the lock holder.
     */
    private List<LockedItem> locked(EntityTypeEnum entityType, int entityId, SubEntityTypeEnum type,
                                    Table<?> item, Field<Integer> itemId, Field<String> itemName,
                                    Field<Boolean> itemLocked, Field<String> itemLockedBy,
                                    Table<?> link, Field<Integer> ownerId, Field<Integer> linkedItemId,
                                    String username, Condition extra) {
        return dslContext.select(itemId, itemName, itemLockedBy)
                .from(item)
                .join(link).on(linkedItemId.eq(itemId))
                .where(ownerId.eq(entityId))
                .and(itemLocked.isTrue())
                .and(itemLockedBy.isNull().or(itemLockedBy.ne(username)))
                .and(extra)
                .orderBy(itemId)
                .fetch(r -> LockedItem.builder()
                        .entityType(entityType)
                        .entityId(entityId)
                        .type(type)
                        .id(r.get(itemId))
                        .name(r.get(itemName))
                        .lockedBy(r.get(itemLockedBy))
                        .build());
    }
}
