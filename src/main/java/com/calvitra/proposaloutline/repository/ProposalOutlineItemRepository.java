/*
 * The rows of an outline's sections (proposal_outline_item). An outline keeps its sections as a
 * flat list: order_index gives the outline order, level the depth and parent_id the nearest
 * enclosing section. A section may be linked to the nextgen document it is written in. Every read
 * and write is scoped by workspace, except the outline-order read used while links are rebuilt
 * inside an already workspace-checked run.
 */
package com.calvitra.proposaloutline.repository;

import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE_ITEM;

import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineItem;
import com.calvitra.documentstore.db.tables.records.ProposalOutlineItemRecord;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record1;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
@Slf4j
public class ProposalOutlineItemRepository {

    private final DSLContext dslContext;

    /** One section by id, when it is in the workspace. */
    public Optional<ProposalOutlineItem> findById(Integer itemId, Integer workspaceId) {
        return dslContext.selectFrom(PROPOSAL_OUTLINE_ITEM)
                .where(PROPOSAL_OUTLINE_ITEM.ID.eq(itemId))
                .and(PROPOSAL_OUTLINE_ITEM.WORKSPACE_ID.eq(workspaceId))
                .fetchOptionalInto(ProposalOutlineItem.class);
    }

    /** The outline's sections in outline order. */
    public List<ProposalOutlineItem> findByProposalOutlineId(Integer outlineId, Integer workspaceId) {
        return dslContext.selectFrom(PROPOSAL_OUTLINE_ITEM)
                .where(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID.eq(outlineId))
                .and(PROPOSAL_OUTLINE_ITEM.WORKSPACE_ID.eq(workspaceId))
                .orderBy(PROPOSAL_OUTLINE_ITEM.ORDER_INDEX.asc().nullsLast(), PROPOSAL_OUTLINE_ITEM.ID.asc())
                .fetchInto(ProposalOutlineItem.class);
    }

    /** The outline's sections in outline order, by outline id alone. */
    public List<ProposalOutlineItem> findByProposalOutlineIdInOutlineOrder(Integer outlineId) {
        return dslContext.selectFrom(PROPOSAL_OUTLINE_ITEM)
                .where(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID.eq(outlineId))
                .orderBy(PROPOSAL_OUTLINE_ITEM.ORDER_INDEX.asc().nullsLast(), PROPOSAL_OUTLINE_ITEM.ID.asc())
                .fetchInto(ProposalOutlineItem.class);
    }

    /** The sections linked to a document, in outline order. */
    public List<ProposalOutlineItem> findByNextgenDocumentId(Integer documentId, Integer workspaceId) {
        return dslContext.selectFrom(PROPOSAL_OUTLINE_ITEM)
                .where(PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .and(PROPOSAL_OUTLINE_ITEM.WORKSPACE_ID.eq(workspaceId))
                .orderBy(PROPOSAL_OUTLINE_ITEM.ORDER_INDEX.asc().nullsLast(), PROPOSAL_OUTLINE_ITEM.ID.asc())
                .fetchInto(ProposalOutlineItem.class);
    }

    /** Ids of every section below the given one, at any depth (not the section itself). */
    public List<Integer> findDescendantIds(Integer itemId, Integer workspaceId) {
        var tree = DSL.name("descendants");
        var id = DSL.field(DSL.name("descendants", "id"), Integer.class);
        return dslContext.withRecursive(tree.fields("id").as(
                        DSL.select(PROPOSAL_OUTLINE_ITEM.ID)
                                .from(PROPOSAL_OUTLINE_ITEM)
                                .where(PROPOSAL_OUTLINE_ITEM.PARENT_ID.eq(itemId))
                                .and(PROPOSAL_OUTLINE_ITEM.WORKSPACE_ID.eq(workspaceId))
                                .unionAll(DSL.select(PROPOSAL_OUTLINE_ITEM.ID)
                                        .from(PROPOSAL_OUTLINE_ITEM)
                                        .join(DSL.table(tree)).on(PROPOSAL_OUTLINE_ITEM.PARENT_ID.eq(id))
                                        .where(PROPOSAL_OUTLINE_ITEM.WORKSPACE_ID.eq(workspaceId)))))
                .select(id)
                .from(DSL.table(tree))
                .fetch(Record1::value1);
    }

    /**
     * Inserts the sections in the given order and returns them with their new ids. Each item's
     * parent is resolved from its position: {@code parentIndex} gives, per item, the index of its
     * parent within the same list (or -1 / null for a top-level item, or when the parent id is
     * already set on the item).
     */
    public List<ProposalOutlineItem> insertAll(List<ProposalOutlineItem> items, List<Integer> parentIndex) {
        List<ProposalOutlineItem> inserted = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            ProposalOutlineItem item = items.get(i);
            Integer parent = parentIndex == null ? null : parentIndex.get(i);
            if (parent != null && parent >= 0) {
                item.setParentId(inserted.get(parent).getId());
            }
            if (item.getCreatedDate() == null) {
                item.setCreatedDate(OffsetDateTime.now());
            }
            ProposalOutlineItemRecord record = dslContext.newRecord(PROPOSAL_OUTLINE_ITEM, item);
            record.changed(PROPOSAL_OUTLINE_ITEM.ID, false);
            record.store();
            item.setId(record.getId());
            inserted.add(item);
        }
        return inserted;
    }

    /** Writes position, level, parent, title, notes and status of an existing section. */
    public int update(ProposalOutlineItem item, Integer workspaceId) {
        return dslContext.update(PROPOSAL_OUTLINE_ITEM)
                .set(PROPOSAL_OUTLINE_ITEM.TITLE, item.getTitle())
                .set(PROPOSAL_OUTLINE_ITEM.LEVEL, item.getLevel())
                .set(PROPOSAL_OUTLINE_ITEM.ORDER_INDEX, item.getOrderIndex())
                .set(PROPOSAL_OUTLINE_ITEM.PARENT_ID, item.getParentId())
                .set(PROPOSAL_OUTLINE_ITEM.NOTES, item.getNotes())
                .set(PROPOSAL_OUTLINE_ITEM.SECTION_STATUS, item.getSectionStatus())
                .set(PROPOSAL_OUTLINE_ITEM.MODIFIED_DATE, OffsetDateTime.now())
                .where(PROPOSAL_OUTLINE_ITEM.ID.eq(item.getId()))
                .and(PROPOSAL_OUTLINE_ITEM.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    /** Renames one section of the outline. */
    public int updateTitle(Integer itemId, Integer outlineId, String title, Integer workspaceId) {
        return dslContext.update(PROPOSAL_OUTLINE_ITEM)
                .set(PROPOSAL_OUTLINE_ITEM.TITLE, title)
                .set(PROPOSAL_OUTLINE_ITEM.MODIFIED_DATE, OffsetDateTime.now())
                .where(PROPOSAL_OUTLINE_ITEM.ID.eq(itemId))
                .and(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID.eq(outlineId))
                .and(PROPOSAL_OUTLINE_ITEM.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    /** Sets the status of the given sections of the outline. */
    public int updateSectionStatus(Collection<Integer> itemIds, Integer outlineId, String status, Integer workspaceId) {
        if (itemIds.isEmpty()) {
            return 0;
        }
        return dslContext.update(PROPOSAL_OUTLINE_ITEM)
                .set(PROPOSAL_OUTLINE_ITEM.SECTION_STATUS, status)
                .set(PROPOSAL_OUTLINE_ITEM.MODIFIED_DATE, OffsetDateTime.now())
                .where(PROPOSAL_OUTLINE_ITEM.ID.in(itemIds))
                .and(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID.eq(outlineId))
                .and(PROPOSAL_OUTLINE_ITEM.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    /** Links the sections to a document. */
    public int batchLinkDocument(List<Integer> itemIds, Integer documentId, Integer workspaceId) {
        if (itemIds == null || itemIds.isEmpty()) {
            return 0;
        }
        return dslContext.update(PROPOSAL_OUTLINE_ITEM)
                .set(PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID, documentId)
                .set(PROPOSAL_OUTLINE_ITEM.MODIFIED_DATE, OffsetDateTime.now())
                .where(PROPOSAL_OUTLINE_ITEM.ID.in(itemIds))
                .and(PROPOSAL_OUTLINE_ITEM.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    /** Clears the document link of the given sections. */
    public int batchUnlinkByIds(List<Integer> itemIds, Integer workspaceId) {
        if (itemIds == null || itemIds.isEmpty()) {
            return 0;
        }
        return dslContext.update(PROPOSAL_OUTLINE_ITEM)
                .setNull(PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID)
                .set(PROPOSAL_OUTLINE_ITEM.MODIFIED_DATE, OffsetDateTime.now())
                .where(PROPOSAL_OUTLINE_ITEM.ID.in(itemIds))
                .and(PROPOSAL_OUTLINE_ITEM.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    /** Clears the link of every section linked to the document. */
    public int batchUnlinkByDocumentId(Integer documentId, Integer workspaceId) {
        return dslContext.update(PROPOSAL_OUTLINE_ITEM)
                .setNull(PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID)
                .set(PROPOSAL_OUTLINE_ITEM.MODIFIED_DATE, OffsetDateTime.now())
                .where(PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .and(PROPOSAL_OUTLINE_ITEM.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    /** Deletes the given sections of the outline. */
    public int batchDeleteByIds(List<Integer> itemIds, Integer outlineId, Integer workspaceId) {
        if (itemIds == null || itemIds.isEmpty()) {
            return 0;
        }
        detachChildrenOf(PROPOSAL_OUTLINE_ITEM.ID.in(itemIds)
                .and(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID.eq(outlineId)), workspaceId);
        return dslContext.deleteFrom(PROPOSAL_OUTLINE_ITEM)
                .where(PROPOSAL_OUTLINE_ITEM.ID.in(itemIds))
                .and(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID.eq(outlineId))
                .and(PROPOSAL_OUTLINE_ITEM.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    /** Deletes every section linked to the document. */
    public int batchDeleteByDocumentId(Integer documentId, Integer workspaceId) {
        detachChildrenOf(PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID.eq(documentId), workspaceId);
        return dslContext.deleteFrom(PROPOSAL_OUTLINE_ITEM)
                .where(PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .and(PROPOSAL_OUTLINE_ITEM.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    /** Deletes all sections of the outline. */
    public int deleteByProposalOutlineId(Integer outlineId, Integer workspaceId) {
        detachChildrenOf(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID.eq(outlineId), workspaceId);
        return dslContext.deleteFrom(PROPOSAL_OUTLINE_ITEM)
                .where(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID.eq(outlineId))
                .and(PROPOSAL_OUTLINE_ITEM.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    /**
     * Sections whose parent is about to be deleted lose their parent link first (parent_id is a
     * foreign key to the same table); they become top-level until the next save re-parents them.
     */
    private void detachChildrenOf(Condition deleted, Integer workspaceId) {
        dslContext.update(PROPOSAL_OUTLINE_ITEM)
                .setNull(PROPOSAL_OUTLINE_ITEM.PARENT_ID)
                .where(PROPOSAL_OUTLINE_ITEM.PARENT_ID.in(
                        DSL.select(PROPOSAL_OUTLINE_ITEM.ID).from(PROPOSAL_OUTLINE_ITEM)
                                .where(deleted).and(PROPOSAL_OUTLINE_ITEM.WORKSPACE_ID.eq(workspaceId))))
                .execute();
    }
}
