/*
 * Reads document data with jOOQ by joining document queue entries to NextGen documents, always
 * limited to one workspace and to entries with no deletion time. The entity lookup builds one or
 * two scoped candidate selects through candidateRows and unions them. For proposals and
 * opportunities it also follows the proposal-to-opportunity link, so each side sees the other's
 * documents. latestRowPerDocument then keeps each document's newest entry before mapping rows to
 * DTOs. The hash methods pick one queue entry per hash with DISTINCT ON and return ids, names or
 * word totals.
 */
package com.calvitra.visi.repository;

import static com.calvitra.documentstore.db.tables.DocumentQueue.DOCUMENT_QUEUE;
import static com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.tables.Proposal.PROPOSAL;
import static com.calvitra.utils.FileTypeUtils.RETRIEVAL_FILE_TYPES;
import static org.jooq.impl.DSL.coalesce;
import static org.jooq.impl.DSL.count;
import static org.jooq.impl.DSL.partitionBy;
import static org.jooq.impl.DSL.rowNumber;
import static org.jooq.impl.DSL.selectOne;
import static org.jooq.impl.DSL.sum;

import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.visi.dto.VisiDocumentDto;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record2;
import org.jooq.Record6;
import org.jooq.Select;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class VisiDocumentRepository {

    /**
     * Aliases for the derived tables built in latestRowPerDocument and measureScope.
     */
    private static final String CANDIDATES_ALIAS = "candidates";
    private static final String RANKED_ALIAS = "ranked";
    private static final String RESOLVED_ALIAS = "resolved";

    /**
     * Column aliases set in candidateRows and read back by name in latestRowPerDocument and toDto;
     * all three must stay in step or the outer selects and the DTO mapping will not find their
     * columns.
     */
    private static final String DOCUMENT_ID = "document_id";
    private static final String DOCUMENT_NAME = "document_name";
    private static final String DOCUMENT_HASH = "document_hash";
    private static final String DOCUMENT_FILE_TYPE = "document_file_type";
    private static final String QUEUE_CREATED = "queue_created";
    private static final String QUEUE_ID = "queue_id";
    private static final String RECENCY_RANK = "recency_rank";

    /**
     * Injected through the Lombok-generated constructor; every query runs on it.
     */
    private final DSLContext dslContext;

    /**
     * NextGen documents processed for an entity, one row per document taken from its
     * newest queue entry, ordered by name. An opportunity also includes the documents
     * of its proposals, and a proposal those of its opportunity.
     */
    public List<VisiDocumentDto> findDocumentsByEntityAndWorkspace(DocumentEntityType entityType, Integer entityId, Integer workspaceId) {
        // Proposal and opportunity need the linked-entity union; every other entity type reads
        // only its own queue entries.
        if (entityType == DocumentEntityType.PROPOSAL) {
            return findDocumentsForProposal(entityId, workspaceId);
        }

        if (entityType == DocumentEntityType.OPPORTUNITY) {
            return findDocumentsForOpportunity(entityId, workspaceId);
        }

        return findDocumentsForEntity(entityType, entityId, workspaceId);
    }

    private List<VisiDocumentDto> findDocumentsForEntity(DocumentEntityType entityType, Integer entityId, Integer workspaceId) {
        Select<Record6<Integer, String, String, String, LocalDateTime, Long>> directDocuments =
                candidateRows(DOCUMENT_QUEUE.ENTITY_TYPE.eq(entityType)
                    .and(DOCUMENT_QUEUE.ENTITY_ID.eq(entityId))
                    .and(DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId)));

        return latestRowPerDocument(directDocuments);
    }

    private List<VisiDocumentDto> findDocumentsForProposal(Integer proposalId, Integer workspaceId) {
        Select<Record6<Integer, String, String, String, LocalDateTime, Long>> proposalDocuments =
                candidateRows(DOCUMENT_QUEUE.ENTITY_TYPE.eq(DocumentEntityType.PROPOSAL)
                    .and(DOCUMENT_QUEUE.ENTITY_ID.eq(proposalId))
                    .and(DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId)));

        // Opportunity entries qualify only when the given proposal, in the same workspace, names
        // their entity id as its opportunity. If the proposal has no opportunity or is in another
        // workspace, the EXISTS is false and only the proposal's own documents remain.
        Select<Record6<Integer, String, String, String, LocalDateTime, Long>> linkedOpportunityDocuments =
                candidateRows(DOCUMENT_QUEUE.ENTITY_TYPE.eq(DocumentEntityType.OPPORTUNITY)
                    .and(DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
                    .and(DSL.exists(selectOne()
                        .from(PROPOSAL)
                        .where(PROPOSAL.ID.eq(proposalId))
                        .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                        .and(PROPOSAL.OPPORTUNITY_ID.eq(DOCUMENT_QUEUE.ENTITY_ID)))));

        // A document queued under both the proposal and its opportunity appears in both branches.
        // UNION ALL keeps both rows, and latestRowPerDocument reduces them to one.
        return latestRowPerDocument(proposalDocuments.unionAll(linkedOpportunityDocuments));
    }

    private List<VisiDocumentDto> findDocumentsForOpportunity(Integer opportunityId, Integer workspaceId) {
        Select<Record6<Integer, String, String, String, LocalDateTime, Long>> opportunityDocuments =
                candidateRows(DOCUMENT_QUEUE.ENTITY_TYPE.eq(DocumentEntityType.OPPORTUNITY)
                    .and(DOCUMENT_QUEUE.ENTITY_ID.eq(opportunityId))
                    .and(DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId)));

        // Proposal entries qualify when their proposal belongs to this opportunity in the same
        // workspace, so documents of every child proposal are gathered.
        Select<Record6<Integer, String, String, String, LocalDateTime, Long>> proposalDocuments =
                candidateRows(DOCUMENT_QUEUE.ENTITY_TYPE.eq(DocumentEntityType.PROPOSAL)
                    .and(DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
                    .and(DSL.exists(selectOne()
                        .from(PROPOSAL)
                        .where(PROPOSAL.ID.eq(DOCUMENT_QUEUE.ENTITY_ID))
                        .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                        .and(PROPOSAL.OPPORTUNITY_ID.eq(opportunityId)))));

        return latestRowPerDocument(opportunityDocuments.unionAll(proposalDocuments));
    }

    /**
     * Shared base select that keeps only COMPLETED entries with no deletion time and a file type
     * in RETRIEVAL_FILE_TYPES, narrowed further by the caller's scope. The status is compared with
     * the enum constant's name, so the stored text must match it exactly. Each column is aliased
     * so the derived table can be read by name.
     */
    private Select<Record6<Integer, String, String, String, LocalDateTime, Long>> candidateRows(Condition scope) {
        return dslContext
                .select(
                    NEXTGEN_DOCUMENT.ID.as(DOCUMENT_ID),
                    NEXTGEN_DOCUMENT.NAME.as(DOCUMENT_NAME),
                    DOCUMENT_QUEUE.HASH.as(DOCUMENT_HASH),
                    NEXTGEN_DOCUMENT.FILE_TYPE.as(DOCUMENT_FILE_TYPE),
                    DOCUMENT_QUEUE.CREATION_DATE.as(QUEUE_CREATED),
                    DOCUMENT_QUEUE.ID.as(QUEUE_ID))
                .from(DOCUMENT_QUEUE)
                .join(NEXTGEN_DOCUMENT).on(NEXTGEN_DOCUMENT.ID.eq(DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID))
                .where(DOCUMENT_QUEUE.PROCESSING_STATUS.eq(DocumentQueueProcessingStatusEnum.COMPLETED.name()))
                .and(DOCUMENT_QUEUE.DELETED_AT.isNull())
                .and(NEXTGEN_DOCUMENT.FILE_TYPE.in(RETRIEVAL_FILE_TYPES))
                .and(scope);
    }

    private List<VisiDocumentDto> latestRowPerDocument(Select<Record6<Integer, String, String, String, LocalDateTime, Long>> candidates) {
        // Wrapping the candidates as one derived table lets the window function rank rows from
        // both union branches together.
        Table<?> candidateTable = candidates.asTable(CANDIDATES_ALIAS);

        Field<Integer> candidateDocumentId = candidateTable.field(DOCUMENT_ID, Integer.class);
        Field<String> candidateDocumentName = candidateTable.field(DOCUMENT_NAME, String.class);

        // Rank 1 is each document's newest queue entry, and queue id descending breaks ties on
        // equal creation times. Example: document 7 has entries 10 and 12 created at the same
        // moment, so entry 12 gets rank 1 and its hash is returned.
        Field<Integer> recencyRank = rowNumber().over(partitionBy(candidateDocumentId)
                        .orderBy(candidateTable.field(QUEUE_CREATED, LocalDateTime.class).desc(),
                                 candidateTable.field(QUEUE_ID, Long.class).desc()))
                .as(RECENCY_RANK);

        // The rank is computed in an inner select because a window result cannot be filtered in
        // the WHERE of the select that computes it.
        Table<?> ranked = dslContext
                .select(candidateDocumentId, candidateDocumentName,
                        candidateTable.field(DOCUMENT_HASH, String.class),
                        candidateTable.field(DOCUMENT_FILE_TYPE, String.class),
                        recencyRank)
                .from(candidateTable)
                .asTable(RANKED_ALIAS);

        // Keeping rank 1 yields exactly one row per document id. Hash and file type come from that
        // newest entry, so a document queued again with a new hash reports the latest hash.
        return dslContext
                .select(ranked.field(DOCUMENT_ID, Integer.class),
                        ranked.field(DOCUMENT_NAME, String.class),
                        ranked.field(DOCUMENT_HASH, String.class),
                        ranked.field(DOCUMENT_FILE_TYPE, String.class))
                .from(ranked)
                .where(ranked.field(RECENCY_RANK, Integer.class).eq(1))
                .orderBy(ranked.field(DOCUMENT_NAME, String.class).asc())
                .fetch(this::toDto);
    }

    /**
     * Of the given hashes, the subset that is present and not deleted in the workspace,
     * returned trimmed.
     */
    public List<String> filterHashesInWorkspace(List<String> hashes, Integer workspaceId) {
        // Null or empty input returns without a query, which also avoids building an empty IN
        // list.
        if (hashes == null || hashes.isEmpty()) {
            return List.of();
        }

        // DISTINCT folds repeated queue entries for one hash. Processing status is not checked, so
        // unfinished entries also count as present. Matching uses the hashes as given, and only
        // the output is trimmed.
        return dslContext.selectDistinct(DOCUMENT_QUEUE.HASH)
                .from(DOCUMENT_QUEUE)
                .where(DOCUMENT_QUEUE.HASH.in(hashes))
                .and(DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
                .and(DOCUMENT_QUEUE.DELETED_AT.isNull())
                .fetch(DOCUMENT_QUEUE.HASH)
                .stream()
                .map(String::trim)
                .toList();
    }

    /**
     * Resolves hashes to documents in the workspace, one row per hash, preferring a
     * COMPLETED processing and then the highest document id.
     */
    public List<ReferencedDocument> resolveReferencedDocuments(List<String> hashes, Integer workspaceId) {
        if (hashes == null || hashes.isEmpty()) {
            return List.of();
        }

        // DISTINCT ON, a PostgreSQL feature, keeps the first row per hash in ORDER BY order, which
        // is why the hash must lead the ordering.
        return dslContext.select(
                    NEXTGEN_DOCUMENT.ID,
                    NEXTGEN_DOCUMENT.NAME,
                    DOCUMENT_QUEUE.HASH)
                .distinctOn(DOCUMENT_QUEUE.HASH)
                .from(DOCUMENT_QUEUE)
                .join(NEXTGEN_DOCUMENT).on(NEXTGEN_DOCUMENT.ID.eq(DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID))
                .where(DOCUMENT_QUEUE.HASH.in(hashes))
                .and(DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
                .and(DOCUMENT_QUEUE.DELETED_AT.isNull())
                .orderBy(DOCUMENT_QUEUE.HASH,
                        DSL.field(DOCUMENT_QUEUE.PROCESSING_STATUS.eq(DocumentQueueProcessingStatusEnum.COMPLETED.name())).desc(),
                        NEXTGEN_DOCUMENT.ID.desc())
                .fetch(record -> new ReferencedDocument(
                        record.get(NEXTGEN_DOCUMENT.ID),
                        record.get(DOCUMENT_QUEUE.HASH).trim(),
                        record.get(NEXTGEN_DOCUMENT.NAME)));
    }

    /**
     * How many of the given hashes resolve to a document with a word count in the
     * workspace, one row per hash as in resolveReferencedDocuments, and their combined
     * word count.
     */
    public ScopeSize measureScope(List<String> hashes, Integer workspaceId) {
        // Empty input yields zero documents and zero words without a query.
        if (hashes == null || hashes.isEmpty()) {
            return new ScopeSize(0, 0L);
        }

        // Unlike the other hash methods, this one trims the input before matching.
        List<String> trimmedHashes = hashes.stream().map(String::trim).toList();

        // Same per-hash choice as resolveReferencedDocuments, kept as a derived table so the
        // totals see at most one row per hash and repeated queue entries are not counted twice.
        Table<?> resolved = dslContext.select(
                    DOCUMENT_QUEUE.HASH,
                    NEXTGEN_DOCUMENT.WORD_COUNT)
                .distinctOn(DOCUMENT_QUEUE.HASH)
                .from(DOCUMENT_QUEUE)
                .join(NEXTGEN_DOCUMENT).on(NEXTGEN_DOCUMENT.ID.eq(DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID))
                .where(DOCUMENT_QUEUE.HASH.in(trimmedHashes))
                .and(DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
                .and(DOCUMENT_QUEUE.DELETED_AT.isNull())
                .orderBy(DOCUMENT_QUEUE.HASH,
                        DSL.field(DOCUMENT_QUEUE.PROCESSING_STATUS.eq(DocumentQueueProcessingStatusEnum.COMPLETED.name())).desc(),
                        NEXTGEN_DOCUMENT.ID.desc())
                .asTable(RESOLVED_ALIAS);

        Field<Integer> wordCount = resolved.field(NEXTGEN_DOCUMENT.WORD_COUNT);

        // COUNT of a column skips nulls, so a hash whose chosen document has no word count is not
        // counted. SUM over no rows is null, hence the coalesce to zero, and an aggregate without
        // GROUP BY always returns one row. Example: hashes a and b, with a at 1200 words and b
        // with a null count, give (1, 1200).
        Record2<Integer, BigDecimal> totals = dslContext.select(count(wordCount), coalesce(sum(wordCount), BigDecimal.ZERO))
                .from(resolved)
                .fetchOne();

        // The BigDecimal sum is narrowed to a long with longValue.
        return new ScopeSize(totals.value1(), totals.value2().longValue());
    }

    /**
     * resolvedDocuments counts only hashes whose chosen document has a word count, not every
     * resolved hash.
     */
    public record ScopeSize(int resolvedDocuments, long words) {}

    public record ReferencedDocument(Integer nextgenDocumentId, String hash, String name) {}

    /**
     * Reads the outer select's columns by the aliases set in candidateRows.
     */
    private VisiDocumentDto toDto(org.jooq.Record dbRecord) {
        return VisiDocumentDto.builder()
                .id(dbRecord.get(DOCUMENT_ID, Integer.class))
                .name(dbRecord.get(DOCUMENT_NAME, String.class))
                .hash(dbRecord.get(DOCUMENT_HASH, String.class))
                .fileType(dbRecord.get(DOCUMENT_FILE_TYPE, String.class))
                .build();
    }
}
