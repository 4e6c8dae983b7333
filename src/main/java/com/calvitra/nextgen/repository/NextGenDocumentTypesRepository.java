/*
 * Maintains the NEXTGEN_DOCUMENT_TYPES link table between nextgen documents and document types. It
 * adds links, points a document at another type, reads a document's type names by joining
 * DOCUMENT_TYPE, and narrows a list of document ids to those linked to given types.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.tables.DocumentType.DOCUMENT_TYPE;
import static com.calvitra.documentstore.db.tables.NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES;

import com.calvitra.documentstore.db.tables.NextgenDocumentTypes;
import com.calvitra.documentstore.db.tables.pojos.DocumentType;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class NextGenDocumentTypesRepository {

    private final DSLContext dslContext;

    public void createSaveNewNextgenDocumentTypes(int nextgenDocumentId, Integer docTypeId) {
        dslContext.insertInto(NEXTGEN_DOCUMENT_TYPES, NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID, NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID)
                .values(nextgenDocumentId, docTypeId)
                .execute();
    }

    /**
     * Rewrites every link row of the document to docType's id, so a document with several types
     * ends up with all rows on one type. Nothing is inserted when no row exists.
     */
    public void updateDocument(Integer id, DocumentType docType) {
        dslContext.update(NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES)
                .set(NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID, docType.getId())
                .where(NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID.eq(id))
                .execute();
    }

    /**
     * Set.copyOf drops duplicate names and returns an unmodifiable set. The set is empty when the
     * document has no links.
     */
    public Set<String> findTypeNames(int nextgenDocumentId) {
        return Set.copyOf(dslContext
                .select(DOCUMENT_TYPE.NAME)
                .from(NEXTGEN_DOCUMENT_TYPES)
                .join(DOCUMENT_TYPE).on(DOCUMENT_TYPE.ID.eq(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID))
                .where(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID.eq(nextgenDocumentId))
                .fetch(DOCUMENT_TYPE.NAME));
    }

    /**
     * Keeps the ids from docIds that are linked to any type in docTypeIds. For example, docIds
     * [1,2] with docTypeIds [5] gives [2] when only document 2 has type 5. An id repeats once per
     * matching link.
     */
    public List<Integer> findDocumentIdsForType(List<Integer> docTypeIds, List<Integer> docIds) {
        if (docIds == null || docIds.isEmpty()) {
            return List.of();
        }

        return dslContext
                .select(NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID)
                .from(NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES)
                .where(NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID.in(docTypeIds)
                .and(NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID.in(docIds)))
                .fetch(NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID);
    }

}
