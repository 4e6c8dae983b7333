/*
 * Manages documents that wait to be attached to an opportunity, proposal, contract or misc
 * analysis record, using jOOQ against the unlinked_entity, unlinked_entity_docs and
 * nextgen_document tables. The expected order is create to get a new entity ID, then
 * associateDocument to add the join row. The finders read that join in either direction or list a
 * workspace's pending documents. Finally, either discard removes the entity and its document, or
 * linkAndDelete inserts the matching *_docs row and removes only the entity. No state is held
 * beyond the injected DSLContext, so every call runs its own SQL statements.
 */
package com.calvitra.nextgen.repository.unlinked;

import static com.calvitra.documentstore.db.tables.ContractDocs.CONTRACT_DOCS;
import static com.calvitra.documentstore.db.tables.MiscAnalysisDocs.MISC_ANALYSIS_DOCS;
import static com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.tables.OpportunityDocs.OPPORTUNITY_DOCS;
import static com.calvitra.documentstore.db.tables.ProposalDocs.PROPOSAL_DOCS;
import static com.calvitra.documentstore.db.tables.UnlinkedEntity.UNLINKED_ENTITY;
import static com.calvitra.documentstore.db.tables.UnlinkedEntityDocs.UNLINKED_ENTITY_DOCS;

import com.calvitra.documentstore.db.tables.pojos.UnlinkedEntity;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.unlinked.UnlinkedDocumentResponse;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for unlinked document operations.
 *
 * <p>An {@code unlinked_entity} record is associated with a {@code nextgen_document}
 * record through the {@code unlinked_entity_docs} join table, until the document is
 * either linked to a target entity or discarded.
 */
@Repository
@RequiredArgsConstructor
public class UnlinkedDocumentRepository {

    /**
     * Shared jOOQ context supplied through the Lombok-generated constructor; every method below
     * issues its SQL through it, and the class holds no other state.
     */
    private final DSLContext dslContext;

    /**
     * Creates a new unlinked entity record for the given workspace.
     *
     * @param workspaceId the workspace the entity belongs to
     * @param createdBy   the username of the creator
     * @return the generated unlinked entity ID
     */
    public Integer create(int workspaceId, String createdBy) {
        // The RETURNING clause hands back the database-generated ID in the same statement, so no
        // second query is needed. jOOQ's fetchOne yields null if no row comes back, and the boxed
        // Integer return type passes that null on, so unboxing it without a check would throw.
        return dslContext.insertInto(UNLINKED_ENTITY)
                .set(UNLINKED_ENTITY.WORKSPACE_ID, workspaceId)
                .set(UNLINKED_ENTITY.CREATED_BY, createdBy)
                .returning(UNLINKED_ENTITY.ID)
                .fetchOne(UNLINKED_ENTITY.ID);
    }

    /**
     * Associates an existing nextgen document with an unlinked entity.
     *
     * @param unlinkedEntityId the unlinked entity this document belongs to
     * @param nextgenDocumentId the nextgen document ID
     */
    public void associateDocument(int unlinkedEntityId, int nextgenDocumentId) {
        // Neither ID is checked here, and the pair is not tested for an existing row, so any rule
        // against a missing entity, a missing document or a second document per entity rests on
        // the database schema.
        dslContext.insertInto(UNLINKED_ENTITY_DOCS)
                .set(UNLINKED_ENTITY_DOCS.UNLINKED_ENTITY_ID, unlinkedEntityId)
                .set(UNLINKED_ENTITY_DOCS.NEXTGEN_DOCUMENT_ID, nextgenDocumentId)
                .execute();
    }

    /**
     * Finds an unlinked entity record by its ID.
     *
     * @param id the unlinked entity ID
     * @return the entity record, or empty if not found
     */
    public Optional<UnlinkedEntity> findEntityById(int id) {
        // fetchOptionalInto maps every column of the row onto the generated UnlinkedEntity POJO,
        // giving an empty Optional when no row has this ID.
        return dslContext.selectFrom(UNLINKED_ENTITY)
                .where(UNLINKED_ENTITY.ID.eq(id))
                .fetchOptionalInto(UnlinkedEntity.class);
    }

    /**
     * Finds all unlinked entities for a workspace.
     *
     * <p>Each entity is joined with its associated {@code nextgen_document} record
     * to include the document's name. Both joins are inner joins, so entities
     * without an associated document are not returned.
     *
     * @param workspaceId the workspace to search within
     * @return a list of unlinked entities with document info
     */
    public List<UnlinkedDocumentResponse> findByWorkspaceId(int workspaceId) {
        // The result has one element per join row, not per entity: if entity 5 had join rows
        // pointing at documents 10 and 11, the list would hold two responses with id 5, one for
        // each document name. No ORDER BY is applied, so the order is whatever the database
        // returns.
        return dslContext
                .select(
                        UNLINKED_ENTITY.ID,
                        UNLINKED_ENTITY.WORKSPACE_ID,
                        UNLINKED_ENTITY.CREATED_BY,
                        UNLINKED_ENTITY.CREATED_AT,
                        UNLINKED_ENTITY_DOCS.NEXTGEN_DOCUMENT_ID,
                        NEXTGEN_DOCUMENT.NAME
                )
                .from(UNLINKED_ENTITY)
                .join(UNLINKED_ENTITY_DOCS).on(UNLINKED_ENTITY_DOCS.UNLINKED_ENTITY_ID.eq(UNLINKED_ENTITY.ID))
                .join(NEXTGEN_DOCUMENT).on(NEXTGEN_DOCUMENT.ID.eq(UNLINKED_ENTITY_DOCS.NEXTGEN_DOCUMENT_ID))
                .where(UNLINKED_ENTITY.WORKSPACE_ID.eq(workspaceId))
                .fetch(r -> UnlinkedDocumentResponse.builder()
                        .id(r.get(UNLINKED_ENTITY.ID))
                        .workspaceId(r.get(UNLINKED_ENTITY.WORKSPACE_ID))
                        .createdBy(r.get(UNLINKED_ENTITY.CREATED_BY))
                        .createdAt(r.get(UNLINKED_ENTITY.CREATED_AT))
                        .nextgenDocumentId(r.get(UNLINKED_ENTITY_DOCS.NEXTGEN_DOCUMENT_ID))
                        .documentName(r.get(NEXTGEN_DOCUMENT.NAME))
                        .build());
    }

    /**
     * Finds unlinked entities for a workspace filtered to a specific creator.
     *
     * <p>Same join logic as {@link #findByWorkspaceId(int)}, with an additional
     * filter on {@code CREATED_BY}.
     *
     * @param workspaceId the workspace to search within
     * @param username the username whose entities are returned
     * @return a list of unlinked entities with document info
     */
    public List<UnlinkedDocumentResponse> findByWorkspaceIdAndCreatedBy(int workspaceId, String username) {
        // Same column list, joins and row mapping as findByWorkspaceId, so any change to the
        // selected columns or the builder calls must be made in both methods.
        return dslContext
                .select(
                        UNLINKED_ENTITY.ID,
                        UNLINKED_ENTITY.WORKSPACE_ID,
                        UNLINKED_ENTITY.CREATED_BY,
                        UNLINKED_ENTITY.CREATED_AT,
                        UNLINKED_ENTITY_DOCS.NEXTGEN_DOCUMENT_ID,
                        NEXTGEN_DOCUMENT.NAME
                )
                .from(UNLINKED_ENTITY)
                .join(UNLINKED_ENTITY_DOCS).on(UNLINKED_ENTITY_DOCS.UNLINKED_ENTITY_ID.eq(UNLINKED_ENTITY.ID))
                .join(NEXTGEN_DOCUMENT).on(NEXTGEN_DOCUMENT.ID.eq(UNLINKED_ENTITY_DOCS.NEXTGEN_DOCUMENT_ID))
                .where(UNLINKED_ENTITY.WORKSPACE_ID.eq(workspaceId))
                .and(UNLINKED_ENTITY.CREATED_BY.eq(username))
                .fetch(r -> UnlinkedDocumentResponse.builder()
                        .id(r.get(UNLINKED_ENTITY.ID))
                        .workspaceId(r.get(UNLINKED_ENTITY.WORKSPACE_ID))
                        .createdBy(r.get(UNLINKED_ENTITY.CREATED_BY))
                        .createdAt(r.get(UNLINKED_ENTITY.CREATED_AT))
                        .nextgenDocumentId(r.get(UNLINKED_ENTITY_DOCS.NEXTGEN_DOCUMENT_ID))
                        .documentName(r.get(NEXTGEN_DOCUMENT.NAME))
                        .build());
    }

    /**
     * Finds the nextgen document ID associated with an unlinked entity record.
     *
     * @param entityId the unlinked entity ID
     * @return the nextgen document ID, or empty if no association exists
     */
    public Optional<Integer> findDocumentIdByEntityId(int entityId) {
        // Reads only the join table, with no join to nextgen_document or unlinked_entity. If one
        // entity had several join rows, jOOQ's fetchOptional would throw TooManyRowsException
        // rather than pick one.
        return dslContext.select(UNLINKED_ENTITY_DOCS.NEXTGEN_DOCUMENT_ID)
                .from(UNLINKED_ENTITY_DOCS)
                .where(UNLINKED_ENTITY_DOCS.UNLINKED_ENTITY_ID.eq(entityId))
                .fetchOptional(UNLINKED_ENTITY_DOCS.NEXTGEN_DOCUMENT_ID);
    }

    /**
     * Finds the unlinked entity ID associated with a nextgen document.
     *
     * @param nextgenDocumentId the nextgen document ID
     * @return the unlinked entity ID, or empty if no association exists
     */
    public Optional<Integer> findEntityIdByDocumentId(int nextgenDocumentId) {
        // Reverse of findDocumentIdByEntityId, keyed on the document column; the same single-row
        // rule of fetchOptional applies.
        return dslContext.select(UNLINKED_ENTITY_DOCS.UNLINKED_ENTITY_ID)
                .from(UNLINKED_ENTITY_DOCS)
                .where(UNLINKED_ENTITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(nextgenDocumentId))
                .fetchOptional(UNLINKED_ENTITY_DOCS.UNLINKED_ENTITY_ID);
    }

    /**
     * Discards an unlinked entity by deleting both the unlinked entity record and
     * its associated nextgen document record.
     *
     * @param entityId the unlinked entity ID to discard
     * @param documentId the nextgen document ID to discard
     */
    @Transactional(rollbackFor = SQLException.class)
    public void discard(int entityId, int documentId) {
        // The entity row is deleted before the document row, and both statements share one
        // transaction. A runtime DataAccessException from the second delete therefore rolls back
        // the first, provided the call arrives through the Spring proxy rather than from inside
        // this class. Neither delete checks its row count, so a missing ID is passed over without
        // error.
        dslContext.deleteFrom(UNLINKED_ENTITY)
                .where(UNLINKED_ENTITY.ID.eq(entityId))
                .execute();

        // documentId is not checked against the join table here, so the caller must pass the ID
        // paired with entityId, for example one read through findDocumentIdByEntityId.
        dslContext.deleteFrom(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.eq(documentId))
                .execute();
    }

    /**
     * Atomically links a nextgen document to a target entity and deletes the
     * unlinked entity record. The {@code nextgen_document} itself is kept.
     *
     * @param unlinkedEntityId the unlinked entity ID to delete
     * @param nextgenDocumentId the nextgen document ID being linked
     * @param targetEntityId the ID of the entity to link the document to
     * @param targetType the type of entity the document is being linked to
     */
    @Transactional(rollbackFor = SQLException.class)
    public void linkAndDelete(int unlinkedEntityId, int nextgenDocumentId,
                              int targetEntityId, EntityTypeEnum targetType) {
        // The target type picks which *_docs table gets the new row, with targetEntityId written
        // to that table's own ID column. A null targetType makes the switch throw
        // NullPointerException before any SQL runs.
        switch (targetType) {
            case OPPORTUNITY -> dslContext.insertInto(OPPORTUNITY_DOCS)
                    .set(OPPORTUNITY_DOCS.OPPORTUNITY_ID, targetEntityId)
                    .set(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID, nextgenDocumentId)
                    .execute();
            case PROPOSAL -> dslContext.insertInto(PROPOSAL_DOCS)
                    .set(PROPOSAL_DOCS.PROPOSAL_ID, targetEntityId)
                    .set(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID, nextgenDocumentId)
                    .execute();
            case CONTRACT -> dslContext.insertInto(CONTRACT_DOCS)
                    .set(CONTRACT_DOCS.CONTRACT_ID, targetEntityId)
                    .set(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID, nextgenDocumentId)
                    .execute();
            case MISC_ANALYSIS -> dslContext.insertInto(MISC_ANALYSIS_DOCS)
                    .set(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID, targetEntityId)
                    .set(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID, nextgenDocumentId)
                    .execute();
            // Any other enum value throws before the delete below, so the unlinked entity stays in
            // place; being unchecked, the exception also marks the transaction for rollback.
            default -> throw new IllegalArgumentException(
                    "Cannot link to entity type: " + targetType);
        }

        // Delete the unlinked entity; the nextgen_document and the
        // entity-specific *_docs row inserted above are kept.
        dslContext.deleteFrom(UNLINKED_ENTITY)
                .where(UNLINKED_ENTITY.ID.eq(unlinkedEntityId))
                .execute();
    }
}
