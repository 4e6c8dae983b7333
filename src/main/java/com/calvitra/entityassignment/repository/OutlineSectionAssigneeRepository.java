/*
 * Reads who is assigned (owner) to outline sections, grouped by the document the sections are
 * written in, so that removing sections together with their document can tell those people.
 */
package com.calvitra.entityassignment.repository;

import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE_ITEM;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE_ITEM_OWNERS;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class OutlineSectionAssigneeRepository {

    private final DSLContext dslContext;

    /**
     * For the given outline items of the workspace that are linked to a document: document id to
     * the distinct workspace user ids assigned to any of those items, in assignment order.
     */
    public Map<Integer, List<Integer>> listAssigneesByDocumentForItems(int workspaceId, List<Integer> itemIds) {
        Map<Integer, List<Integer>> byDocument = new LinkedHashMap<>();
        if (itemIds == null || itemIds.isEmpty()) {
            return byDocument;
        }
        dslContext.select(PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID, PROPOSAL_OUTLINE_ITEM_OWNERS.WORKSPACE_USER_ID)
                .from(PROPOSAL_OUTLINE_ITEM_OWNERS)
                .join(PROPOSAL_OUTLINE_ITEM)
                .on(PROPOSAL_OUTLINE_ITEM.ID.eq(PROPOSAL_OUTLINE_ITEM_OWNERS.PROPOSAL_OUTLINE_ITEM_ID))
                .where(PROPOSAL_OUTLINE_ITEM.WORKSPACE_ID.eq(workspaceId))
                .and(PROPOSAL_OUTLINE_ITEM.ID.in(itemIds))
                .and(PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID.isNotNull())
                .orderBy(PROPOSAL_OUTLINE_ITEM_OWNERS.ASSIGNED_AT, PROPOSAL_OUTLINE_ITEM_OWNERS.WORKSPACE_USER_ID)
                .fetch()
                .forEach(r -> {
                    List<Integer> users = byDocument.computeIfAbsent(r.value1(), k -> new ArrayList<>());
                    if (!users.contains(r.value2())) {
                        users.add(r.value2());
                    }
                });
        return byDocument;
    }
}
