/*
 * Keeps image bytes in the database and ties them to documents by workspace. An image starts
 * staged with a null doc id, is linked once the document's HTML references it, and is deleted when
 * that document's HTML no longer does. Staged images that are never linked are purged after a
 * caller-chosen cutoff. Every method except the orphan purge is limited to one workspace.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.tables.NextgenDocumentImage.NEXTGEN_DOCUMENT_IMAGE;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentImage;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class NextgenDocumentImageRepository {

    private final DSLContext dslContext;

    /**
     * Save a new image to nextgen_document_image table; docId may be null for a staged image
     */
    public NextgenDocumentImage saveImage(Integer docId, int workspaceId, String filename, String mimeType, byte[] data, String createdBy) {
        // FILE_SIZE comes from the array length, so a 2048-byte image stores 2048, and a null
        // array throws before any SQL runs. CREATED_AT uses server local time, the clock a cutoff
        // passed to deleteOrphanedImagesBefore is compared against. returningResult brings back
        // the generated id and all other columns.
        return dslContext.insertInto(NEXTGEN_DOCUMENT_IMAGE)
                .columns(
                        NEXTGEN_DOCUMENT_IMAGE.DOC_ID,
                        NEXTGEN_DOCUMENT_IMAGE.WORKSPACE_ID,
                        NEXTGEN_DOCUMENT_IMAGE.FILENAME,
                        NEXTGEN_DOCUMENT_IMAGE.MIME_TYPE,
                        NEXTGEN_DOCUMENT_IMAGE.DATA,
                        NEXTGEN_DOCUMENT_IMAGE.FILE_SIZE,
                        NEXTGEN_DOCUMENT_IMAGE.CREATED_AT,
                        NEXTGEN_DOCUMENT_IMAGE.CREATED_BY
                )
                .values(
                        docId,
                        workspaceId,
                        filename,
                        mimeType,
                        data,
                        (long) data.length,
                        LocalDateTime.now(),
                        createdBy
                )
                .returningResult(NEXTGEN_DOCUMENT_IMAGE.fields())
                .fetchOne()
                .into(NextgenDocumentImage.class);
    }

    /**
     * Find image by ID for workspace authorization
     */
    public Optional<NextgenDocumentImage> findByIdAndWorkspaceId(int imageId, int workspaceId) {
        // Both id and workspace must match, so an image from another workspace gives an empty
        // result, the same as an id that does not exist.
        return dslContext.selectFrom(NEXTGEN_DOCUMENT_IMAGE)
                .where(NEXTGEN_DOCUMENT_IMAGE.ID.eq(imageId)
                        .and(NEXTGEN_DOCUMENT_IMAGE.WORKSPACE_ID.eq(workspaceId)))
                .fetchOptionalInto(NextgenDocumentImage.class);
    }

    /**
     * Link staged images to document by updating doc_id.
     * Only updates images that are currently unlinked (doc_id IS NULL).
     *
     * @param imageIds Image IDs found in document HTML
     * @param docId Document ID to link to
     * @param workspaceId Workspace ID for authorization
     * @return List of image IDs that were actually linked (excludes already-linked ones)
     */
    public List<Integer> linkImagesToDocument(List<Integer> imageIds, int docId, int workspaceId) {
        // Returns before querying, so no IN clause is built from an empty list.
        if (imageIds.isEmpty()) {
            return new ArrayList<>();
        }

        // Select only staged images (doc_id IS NULL) of this workspace, then link them
        List<Integer> linkedImageIds = dslContext.select(NEXTGEN_DOCUMENT_IMAGE.ID)
                .from(NEXTGEN_DOCUMENT_IMAGE)
                .where(NEXTGEN_DOCUMENT_IMAGE.ID.in(imageIds)
                        .and(NEXTGEN_DOCUMENT_IMAGE.WORKSPACE_ID.eq(workspaceId))
                        .and(NEXTGEN_DOCUMENT_IMAGE.DOC_ID.isNull()))
                .fetchInto(Integer.class);

        // Only ids selected above are updated. For input [5, 6, 7], where 5 is staged in this
        // workspace, 6 is already linked and 7 belongs to another workspace, only 5 is linked and
        // [5] is returned. Duplicate input ids come back once, because IN matches each row only
        // once.
        if (!linkedImageIds.isEmpty()) {
            linkedImageIds = dslContext.update(NEXTGEN_DOCUMENT_IMAGE)
                    .set(NEXTGEN_DOCUMENT_IMAGE.DOC_ID, docId)
                    .where(NEXTGEN_DOCUMENT_IMAGE.ID.in(linkedImageIds)
                            .and(NEXTGEN_DOCUMENT_IMAGE.DOC_ID.isNull()))
                    .returningResult(NEXTGEN_DOCUMENT_IMAGE.ID)
                    .fetchInto(Integer.class);
        }

        // This is the list of ids the update actually linked, not a count reported by it.
        return linkedImageIds;
    }

    /**
     * Delete images for this specific document that are no longer in the document HTML
     * @param imageIdsInDoc List of image IDs found in document HTML
     * @param docId Document ID that these images belong to
     * @param workspaceId Workspace ID for authorization
     */
    public void deleteImagesRemovedFromDocument(List<Integer> imageIdsInDoc, int docId, int workspaceId) {
        // Only images already linked to this document in this workspace can be deleted; staged
        // images are never touched here.
        Condition condition = NEXTGEN_DOCUMENT_IMAGE.DOC_ID.eq(docId)
                .and(NEXTGEN_DOCUMENT_IMAGE.WORKSPACE_ID.eq(workspaceId));

        // With an empty list no NOT IN is added, so every image of the document is deleted, which
        // is the case of HTML that no longer holds any image; this also avoids an empty NOT IN
        // clause.
        if (!imageIdsInDoc.isEmpty()) {
            condition = condition.and(NEXTGEN_DOCUMENT_IMAGE.ID.notIn(imageIdsInDoc));
        }

        dslContext.deleteFrom(NEXTGEN_DOCUMENT_IMAGE)
                .where(condition)
                .execute();
    }

    /**
     * Delete orphaned images (doc_id IS NULL and older than the given cutoff).
     *
     * @param cutoff only delete orphans created before this time
     */
    public int deleteOrphanedImagesBefore(LocalDateTime cutoff) {
        // Only staged images created strictly before the cutoff are removed; linked images are
        // kept whatever their age. Returns the number of deleted rows.
        return dslContext.deleteFrom(NEXTGEN_DOCUMENT_IMAGE)
                .where(NEXTGEN_DOCUMENT_IMAGE.DOC_ID.isNull()
                        .and(NEXTGEN_DOCUMENT_IMAGE.CREATED_AT.lessThan(cutoff)))
                .execute();
    }
}
