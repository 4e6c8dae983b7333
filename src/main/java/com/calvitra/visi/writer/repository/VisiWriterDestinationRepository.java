/*
 * Reads proposals, contracts, opportunities and misc analyses (the "owners") and the documents
 * linked to them, always scoped to one workspace. Every public method first turns the owner type
 * into an OwnerShape, which pairs the owner table with its document link table. A null or
 * unsupported type yields an empty result and runs no query. Queries join NEXTGEN_DOCUMENT through
 * the link table to the owner, filter on workspace and the shape's live condition, and report an
 * owner as archived when its archivedAt column is set.
 */
package com.calvitra.visi.writer.repository;

import static com.calvitra.documentstore.db.tables.Contract.CONTRACT;
import static com.calvitra.documentstore.db.tables.ContractDocs.CONTRACT_DOCS;
import static com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.tables.MiscAnalysisDocs.MISC_ANALYSIS_DOCS;
import static com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.tables.Opportunity.OPPORTUNITY;
import static com.calvitra.documentstore.db.tables.OpportunityDocs.OPPORTUNITY_DOCS;
import static com.calvitra.documentstore.db.tables.Proposal.PROPOSAL;
import static com.calvitra.documentstore.db.tables.ProposalDocs.PROPOSAL_DOCS;

import com.calvitra.documentstore.db.enums.DocumentEntityType;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record3;
import org.jooq.SelectConditionStep;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class VisiWriterDestinationRepository {

    private final DSLContext dslContext;

    /**
     * Selects the owner's name and archived flag in one query, matching owner id, workspace and
     * the live condition together. An owner from another workspace therefore looks the same as a
     * missing one: empty. Boolean.TRUE.equals turns a null flag into false.
     */
    public Optional<WriterRecord> findRecord(final int workspaceId,
                                             final DocumentEntityType ownerType,
                                             final int ownerId) {
        return shape(ownerType)
                .flatMap(shape -> dslContext.select(shape.ownerName(), archived(shape))
                .from(shape.owner())
                .where(shape.ownerId().eq(ownerId))
                .and(shape.ownerWorkspaceId().eq(workspaceId))
                .and(shape.live())
                .fetchOptional(record -> new WriterRecord(record.value1(), Boolean.TRUE.equals(record.value2()))));
    }

    /**
     * Starts from the shared linkedDocuments query and narrows it to one owner and one document. A
     * result needs a link row joining the two, so a document that exists but isn't linked to that
     * owner gives empty.
     */
    public Optional<WriterDocument> findDocument(final int workspaceId,
                                                 final DocumentEntityType ownerType,
                                                 final int ownerId,
                                                 final int documentId) {
        return shape(ownerType)
                .flatMap(shape -> linkedDocuments(shape, workspaceId)
                .and(shape.ownerId().eq(ownerId))
                .and(NEXTGEN_DOCUMENT.ID.eq(documentId))
                .fetchOptional(record -> new WriterDocument(
                        record.value1(),
                        new WriterRecord(record.value2(), Boolean.TRUE.equals(record.value3())))));
    }

    /**
     * Finds every live owner of the given type in the workspace that links to any of the given
     * documents. Each (ownerId, documentId) pair maps to the document name. An empty id collection
     * returns at once without building an IN query. An unsupported type also gives an empty map.
     */
    public Map<DocumentLink, String> existingLinks(final int workspaceId,
                                                   final DocumentEntityType ownerType,
                                                   final Collection<Integer> documentIds) {
        if (documentIds.isEmpty()) {
            return Map.of();
        }
        return shape(ownerType).map(shape -> namesByLink(dslContext
                .select(shape.linkOwnerId(), NEXTGEN_DOCUMENT.ID, NEXTGEN_DOCUMENT.NAME)
                .from(NEXTGEN_DOCUMENT)
                .join(shape.links()).on(shape.linkDocumentId().eq(NEXTGEN_DOCUMENT.ID))
                .join(shape.owner()).on(shape.ownerId().eq(shape.linkOwnerId()))
                .where(shape.ownerWorkspaceId().eq(workspaceId))
                .and(shape.live())
                .and(NEXTGEN_DOCUMENT.ID.in(documentIds))
                .fetch())).orElse(Map.of());
    }

    /**
     * putIfAbsent keeps the first name seen for a pair, so duplicate link rows don't overwrite it.
     * For example, two rows for owner 3 and document 9 leave a single entry. The returned map is a
     * mutable HashMap.
     */
    private static Map<DocumentLink, String> namesByLink(final List<Record3<Integer, Integer, String>> rows) {
        var names = new HashMap<DocumentLink, String>();
        rows.forEach(record -> names.putIfAbsent(
                new DocumentLink(record.value1(), record.value2()),
                record.value3()));
        return names;
    }

    /**
     * Shared base query selecting document name, owner name and archived flag across the link
     * join. Callers append further and() conditions before fetching, so the column order here must
     * match their value1 to value3 reads.
     */
    private SelectConditionStep<Record3<String, String, Boolean>> linkedDocuments(final OwnerShape shape,
                                                                                final int workspaceId) {
        return dslContext.select(NEXTGEN_DOCUMENT.NAME, shape.ownerName(), archived(shape))
                .from(NEXTGEN_DOCUMENT)
                .join(shape.links()).on(shape.linkDocumentId().eq(NEXTGEN_DOCUMENT.ID))
                .join(shape.owner()).on(shape.ownerId().eq(shape.linkOwnerId()))
                .where(shape.ownerWorkspaceId().eq(workspaceId))
                .and(shape.live());
    }

    /**
     * Wraps the IS NOT NULL condition as a Boolean field so it can be selected as a column. This
     * works whatever the column's type is, which is why archivedAt is typed Field<?>.
     */
    private static Field<Boolean> archived(final OwnerShape shape) {
        return DSL.field(shape.archivedAt().isNotNull());
    }

    // Maps an owner type to its table and its document link table; unsupported types yield empty.
    private static Optional<OwnerShape> shape(final DocumentEntityType ownerType) {
        // Checked before the switch, because switching on a null enum throws NullPointerException.
        if (ownerType == null) {
            return Optional.empty();
        }
        return switch (ownerType) {
            case PROPOSAL -> Optional.of(new OwnerShape(
                    new OwnerTable(PROPOSAL, PROPOSAL.ID, PROPOSAL.WORKSPACE_ID, PROPOSAL.TITLE, PROPOSAL.ARCHIVED_AT, DSL.trueCondition()),
                    new LinkTable(PROPOSAL_DOCS, PROPOSAL_DOCS.PROPOSAL_ID, PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID)));
            case CONTRACT -> Optional.of(new OwnerShape(
                    new OwnerTable(CONTRACT, CONTRACT.ID, CONTRACT.WORKSPACE_ID, CONTRACT.NAME, CONTRACT.ARCHIVED_AT, DSL.trueCondition()),
                    new LinkTable(CONTRACT_DOCS, CONTRACT_DOCS.CONTRACT_ID, CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID)));
            case OPPORTUNITY -> Optional.of(new OwnerShape(
                    new OwnerTable(OPPORTUNITY, OPPORTUNITY.ID, OPPORTUNITY.WORKSPACE_ID, OPPORTUNITY.TITLE, OPPORTUNITY.ARCHIVED_AT, DSL.trueCondition()),
                    new LinkTable(OPPORTUNITY_DOCS, OPPORTUNITY_DOCS.OPPORTUNITY_ID, OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID)));
            // Only misc analysis carries a soft-delete flag, and a null DELETED counts as not
            // deleted. The other types pass trueCondition, so their live() adds no real filter.
            case MISC_ANALYSIS -> Optional.of(new OwnerShape(
                    new OwnerTable(MISC_ANALYSIS, MISC_ANALYSIS.ID, MISC_ANALYSIS.WORKSPACE_ID, MISC_ANALYSIS.NAME,
                            MISC_ANALYSIS.ARCHIVED_AT, MISC_ANALYSIS.DELETED.isNull().or(MISC_ANALYSIS.DELETED.isFalse())),
                    new LinkTable(MISC_ANALYSIS_DOCS, MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID, MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID)));
            // Any other enum constant has no owner table here, so callers get empty.
            default -> Optional.empty();
        };
    }

    /**
     * Column handles for one owner table. live is ANDed into every query on that table.
     */
    private record OwnerTable(Table<?> table,
                              Field<Integer> id,
                              Field<Integer> workspaceId,
                              Field<String> name,
                              Field<?> archivedAt,
                              Condition live) {
    }

    /**
     * The join table between an owner and NEXTGEN_DOCUMENT, as owner id and document id columns.
     */
    private record LinkTable(Table<?> table,
                             TableField<?, Integer> ownerId,
                             TableField<?, Integer> documentId) {
    }

    /**
     * Flattens both tables into one accessor set, so the query methods read the same for every
     * owner type.
     */
    private record OwnerShape(OwnerTable ownerTable, LinkTable linkTable) {
        Table<?> owner() { return ownerTable.table(); }
        Field<Integer> ownerId() { return ownerTable.id(); }
        Field<Integer> ownerWorkspaceId() { return ownerTable.workspaceId(); }
        Field<String> ownerName() { return ownerTable.name(); }
        Field<?> archivedAt() { return ownerTable.archivedAt(); }
        Condition live() { return ownerTable.live(); }
        Table<?> links() { return linkTable.table(); }
        TableField<?, Integer> linkOwnerId() { return linkTable.ownerId(); }
        TableField<?, Integer> linkDocumentId() { return linkTable.documentId(); }
    }

    public record WriterRecord(String name, boolean archived) { }
    public record WriterDocument(String documentName, WriterRecord owner) { }
    /**
     * Used as a map key in existingLinks, relying on record equality over both ids.
     */
    public record DocumentLink(int ownerId, int documentId) { }
}
