/*
 * Shared query of the technical-alignment document sources: an owner record's name and the
 * documents linked to it through a link table, optionally narrowed to a selection, ordered by
 * document id.
 */
package com.calvitra.technicalalignment.owner;

import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;

import com.calvitra.technicalalignment.dto.TaOpportunityDocumentDto;
import com.calvitra.technicalalignment.dto.TaOpportunityDto;

import java.util.Arrays;
import java.util.List;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Table;
import org.jooq.impl.DSL;

final class OwnerDocumentQueries {

    private OwnerDocumentQueries() {
    }

    /**
     * The link table and its two columns select which owner kind is queried. A null selected array
     * means all linked documents; any non-null array, even an empty one, restricts the result to
     * those ids.
     */
    static List<TaOpportunityDto> documentsOf(DSLContext dsl, Integer ownerId, String ownerName,
                                              Table<?> linkTable, Field<Integer> linkOwnerId,
                                              Field<Integer> linkDocumentId, Integer[] selected) {
        // A null name is how callers signal that the owner was not found, so no document query
        // runs.
        if (ownerName == null) {
            return List.of();
        }
        // noCondition leaves the WHERE clause unchanged, so only a non-null selection narrows the
        // join.
        Condition selection = selected == null ? DSL.noCondition()
                : NEXTGEN_DOCUMENT.ID.in(Arrays.asList(selected));
        List<TaOpportunityDocumentDto> documents = dsl.select(NEXTGEN_DOCUMENT.ID, NEXTGEN_DOCUMENT.NAME)
                .from(linkTable)
                .join(NEXTGEN_DOCUMENT).on(NEXTGEN_DOCUMENT.ID.eq(linkDocumentId))
                .where(linkOwnerId.eq(ownerId))
                .and(selection)
                .orderBy(NEXTGEN_DOCUMENT.ID)
                .fetch(r -> new TaOpportunityDocumentDto(r.value1(), r.value2()));
        // A found owner always yields exactly one group, even when it has no linked documents.
        return List.of(TaOpportunityDto.builder().opportunityId(ownerId).opportunityName(ownerName)
                .documents(documents).build());
    }
}
