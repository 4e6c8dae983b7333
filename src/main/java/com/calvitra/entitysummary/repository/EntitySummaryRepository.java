/*
 * Reads an entity's summary from the database with jOOQ, using one query per public method.
 * fetchCounts folds every count and status into scalar subqueries of a single select with no FROM,
 * so one round trip returns exactly one row. fetchDocuments lists the entity's live documents,
 * with per-document subqueries for the source and for outline links. Both methods look up the
 * entity type's SummarySource first. When a source has no acronym link, outline owner type or
 * Technical Alignment owner type, the matching column is a typed NULL, so each query keeps the
 * same shape for every type.
 */
package com.calvitra.entitysummary.repository;

import static com.calvitra.documentstore.db.Tables.ACRONYM_REPORT;
import static com.calvitra.documentstore.db.Tables.AMENDMENT_REPORT;
import static com.calvitra.documentstore.db.Tables.DICTIONARY;
import static com.calvitra.documentstore.db.Tables.DOCUMENT_TYPE;
import static com.calvitra.documentstore.db.Tables.MATRIX_SHRED;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_TYPES;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_VERSION;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE_ITEM;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT;
import static com.calvitra.documentstore.db.Tables.TA_ANALYSES;
import static com.calvitra.documentstore.db.Tables.TA_ANALYSIS_STATUS;
import static com.calvitra.documentstore.db.Tables.TA_EXTRACTED_TERMS;
import static org.jooq.impl.DSL.castNull;

import com.calvitra.documentstore.db.enums.DocumentEditorStatusType;
import com.calvitra.entitysummary.dto.EntitySummaryResponse;
import com.calvitra.entitysummary.type.SummaryEntityType;
import com.calvitra.matrixshred.entity.MatrixShredStatus;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.TableField;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.springframework.stereotype.Repository;

/**
 * The fixed read queries behind the entity summary. Entity-generic by construction: every rule
 * that differs per entity type comes from {@link SummarySource}.
 */
@Repository
@RequiredArgsConstructor
public class EntitySummaryRepository {

    /**
     * Compared as text against the Technical Alignment status column.
     */
    private static final String COMPLETED = "COMPLETED";
    /**
     * Matrix Shreds in either of these statuses count as still building.
     */
    private static final List<String> BUILDING_STATUSES = List.of(MatrixShredStatus.PENDING.name(),
            MatrixShredStatus.RUNNING.name());

    private final DSLContext dslContext;

    /**
     * The counts for one entity in the workspace, each resolved as a scalar subquery of a single
     * select.
     */
    public SummaryCounts fetchCounts(SummaryEntityType type, int workspaceId, int entityId) {
        SummarySource source = SummarySources.of(type);
        // Built once and reused in the shredding, compare and acronym subqueries. Each of those
        // subqueries joins the owner table, so this condition can be applied inside it.
        Condition ownerMatches = source.owner().matches(workspaceId, entityId);
        // Matrix Shreds carry their own workspace and owner columns.
        Condition matrixShredOwned = MATRIX_SHRED.WORKSPACE_ID.eq(workspaceId)
                .and(source.matrixShredOwner().eq(entityId));

        Field<Integer> shredding = shreddingCount(source, ownerMatches).as("shredding");
        // Counts amendment report rows linked to this entity; the client sees this count as
        // compare.
        Field<Integer> compare = reportCount(source.owner(), source.reports().compare(),
                AMENDMENT_REPORT.ID, ownerMatches).as("compare");
        // With no acronym link the column is a typed NULL, so ReportCounts.acronym is null and
        // Jackson omits it.
        Field<Integer> acronym = source.reports().acronym() == null
                ? castNull(SQLDataType.INTEGER).as("acronym")
                : reportCount(source.owner(), source.reports().acronym(), ACRONYM_REPORT.ID, ownerMatches)
                .as("acronym");
        // The three Matrix Shred counts share the workspace and owner condition and differ only by
        // status. Shreds in PENDING, RUNNING and FAILED give total 3, building 2 and failed 1.
        // Unlike the report counts, these do not join the owner row, so its extra condition plays
        // no part.
        Field<Integer> matrixTotal = matrixShredCount(matrixShredOwned).as("matrix_total");
        Field<Integer> matrixBuilding = matrixShredCount(
                matrixShredOwned.and(MATRIX_SHRED.STATUS.in(BUILDING_STATUSES)))
                .as("matrix_building");
        Field<Integer> matrixFailed = matrixShredCount(
                matrixShredOwned.and(MATRIX_SHRED.STATUS.eq(MatrixShredStatus.FAILED.name())))
                .as("matrix_failed");
        // Null for entity types without an outline, and also null when the entity has no outline
        // row.
        Field<String> outlineStatus = outlineStatus(source, workspaceId, entityId).as("outline_status");
        Field<Boolean> hasTechnicalAlignment =
                hasTechnicalAlignment(source, workspaceId, entityId).as("has_technical_alignment");

        // A select of scalar subqueries with no FROM always yields one row, which fetchSingle
        // requires. The counts are never null, because COUNT returns 0 when no rows match, so
        // unboxing them into the int fields cannot fail.
        org.jooq.Record counts = dslContext.select(shredding, compare, acronym, matrixTotal,
                        matrixBuilding, matrixFailed, outlineStatus, hasTechnicalAlignment)
                .fetchSingle();

        // Acronym, outline status and hasTechnicalAlignment may be null here and are carried
        // through as null.
        return new SummaryCounts(
                new EntitySummaryResponse.ReportCounts(
                        counts.get(shredding), counts.get(compare), counts.get(acronym)),
                new EntitySummaryResponse.MatrixShredTotals(
                        counts.get(matrixTotal), counts.get(matrixBuilding), counts.get(matrixFailed)),
                counts.get(outlineStatus),
                counts.get(hasTechnicalAlignment));
    }

    /**
     * The entity's documents whose type is in the entity type's document groups and that have at
     * least one non-archived version.
     */
    public List<SummaryDocumentRow> fetchDocuments(SummaryEntityType type, int workspaceId, int entityId) {
        SummarySource source = SummarySources.of(type);

        // Refers to NEXTGEN_DOCUMENT.ID of the outer query, so each use is correlated to the
        // document on the current row. It is reused both for the source subquery and for the
        // live-version filter.
        Condition liveVersionOfDocument = NEXTGEN_DOCUMENT_VERSION.DOC_ID.eq(NEXTGEN_DOCUMENT.ID)
                .and(NEXTGEN_DOCUMENT_VERSION.STATUS.ne(DocumentEditorStatusType.ARCHIVED));

        // Matched against document_type.name, so the enum constant names must equal the stored
        // names. An empty group list matches no documents.
        List<String> documentTypes = type.getDocumentGroups().stream()
                .map(Enum::name)
                .toList();

        // The source reference of the latest non-archived version.
        Field<String> latestSource = DSL.field(
                dslContext.select(NEXTGEN_DOCUMENT_VERSION.SOURCE_REFERENCE)
                        .from(NEXTGEN_DOCUMENT_VERSION)
                        .where(liveVersionOfDocument)
                        .orderBy(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER.desc())
                        .limit(1)
        ).as("source");

        // Whether the document is selected in any outline item of this workspace.
        Field<Boolean> hasLinkedOutlineItems = DSL.field(
                DSL.exists(dslContext.selectOne()
                        .from(PROPOSAL_OUTLINE_ITEM)
                        .join(PROPOSAL_OUTLINE)
                        .on(PROPOSAL_OUTLINE.ID.eq(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID))
                        .where(PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                        .and(PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId))))
                .as("has_linked_outline_items");

        // The lowest order index among the document's items in this entity's outline; NULL when
        // none.
        Field<Integer> outlineOrderIndex = outlineOrderIndex(source, workspaceId, entityId)
                .as("outline_order_index");

        // A document appears once per matching type name, so a document typed under two of the
        // groups yields two rows. DISTINCT collapses duplicate type-link rows, and filtering by IN
        // on the candidate ids means repeated candidate ids add no rows. The query sets no order.
        // hasLinkedOutlineItems looks at outlines across the whole workspace, while
        // outlineOrderIndex looks only at this entity's outline, so a document can be linked and
        // still have a null order index.
        return dslContext.selectDistinct(
                        DOCUMENT_TYPE.NAME,
                        NEXTGEN_DOCUMENT.ID,
                        NEXTGEN_DOCUMENT.NAME,
                        NEXTGEN_DOCUMENT.CREATION_DATE,
                        latestSource,
                        hasLinkedOutlineItems,
                        outlineOrderIndex)
                .from(NEXTGEN_DOCUMENT)
                .join(NEXTGEN_DOCUMENT_TYPES)
                .on(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(DOCUMENT_TYPE)
                .on(DOCUMENT_TYPE.ID.eq(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID))
                .where(NEXTGEN_DOCUMENT.ID.in(source.documents().ids(dslContext, workspaceId, entityId)))
                .and(DOCUMENT_TYPE.NAME.in(documentTypes))
                // Only documents with at least one non-archived version.
                .and(DSL.exists(dslContext.selectOne()
                        .from(NEXTGEN_DOCUMENT_VERSION)
                        .where(liveVersionOfDocument)))
                .fetch(row -> new SummaryDocumentRow(
                        row.get(DOCUMENT_TYPE.NAME),
                        row.get(NEXTGEN_DOCUMENT.ID),
                        row.get(NEXTGEN_DOCUMENT.NAME),
                        row.get(latestSource),
                        row.get(hasLinkedOutlineItems),
                        row.get(outlineOrderIndex),
                        row.get(NEXTGEN_DOCUMENT.CREATION_DATE)));
    }

    /**
     * Counts the shredding reports linked to the entity. Because the joins to the document and
     * dictionary rows are inner joins, a report whose document or dictionary row is absent is not
     * counted.
     */
    private Field<Integer> shreddingCount(SummarySource source, Condition ownerMatches) {
        SummarySource.EntityLink link = source.reports().shredding();
        SummarySource.OwnerScope owner = source.owner();
        // Wrapped as a field so that it runs as a scalar subquery inside the select in
        // fetchCounts.
        return DSL.field(
                dslContext.selectCount()
                        .from(link.table())
                        .join(SHREDDING_REPORT)
                        .on(SHREDDING_REPORT.ID.eq(link.targetId()))
                        .join(NEXTGEN_DOCUMENT)
                        .on(NEXTGEN_DOCUMENT.ID.eq(SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID))
                        .join(DICTIONARY)
                        .on(DICTIONARY.ID.eq(SHREDDING_REPORT.DICTIONARY_ID))
                        .join(owner.table())
                        .on(owner.id().eq(link.ownerId()))
                        .where(ownerMatches));
    }

    /**
     * Counts link rows whose target exists in reportId's table and whose owner row meets
     * ownerMatches. For compare, the join runs from the link table to AMENDMENT_REPORT on ID, then
     * to the owner table.
     */
    private Field<Integer> reportCount(SummarySource.OwnerScope owner, SummarySource.EntityLink link,
                                       TableField<?, Integer> reportId, Condition ownerMatches) {
        return DSL.field(
                dslContext.selectCount()
                        .from(link.table())
                        .join(reportId.getTable())
                        .on(reportId.eq(link.targetId()))
                        .join(owner.table())
                        .on(owner.id().eq(link.ownerId()))
                        .where(ownerMatches));
    }

    /**
     * Counts Matrix Shreds directly; the caller's condition supplies every filter.
     */
    private Field<Integer> matrixShredCount(Condition condition) {
        return DSL.field(dslContext.selectCount().from(MATRIX_SHRED).where(condition));
    }

    /**
     * Reads the processing status of the outline owned by this entity within the workspace,
     * matched on the owner type name, the entity id and the workspace id.
     */
    private Field<String> outlineStatus(SummarySource source, int workspaceId, int entityId) {
        // Entity types that own no outline get a typed NULL, so the select keeps this column.
        if (source.outlineOwnerType() == null) {
            return castNull(SQLDataType.VARCHAR);
        }
        return DSL.field(
                dslContext.select(PROPOSAL_OUTLINE.PROCESSING_STATUS)
                        .from(PROPOSAL_OUTLINE)
                        .where(PROPOSAL_OUTLINE.OWNER_TYPE.eq(source.outlineOwnerType().name()))
                        .and(PROPOSAL_OUTLINE.OWNER_ID.eq(entityId))
                        .and(PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId)));
    }

    /**
     * True only when the single latest completed analysis has at least one extracted term with a
     * category. Older analyses are ignored even if they have categorised terms.
     */
    private Field<Boolean> hasTechnicalAlignment(SummarySource source, int workspaceId, int entityId) {
        // A typed NULL marks the entity type as having no Technical Alignment, which is different
        // from false.
        if (source.taOwnerType() == null) {
            return castNull(SQLDataType.BOOLEAN);
        }
        // The latest completed analysis of this owner in the workspace; NULL when none is
        // completed, so the exists below is false.
        Field<Integer> latestCompletedAnalysis = DSL.field(
                dslContext.select(TA_ANALYSES.ID)
                        .from(TA_ANALYSES)
                        .join(TA_ANALYSIS_STATUS).on(TA_ANALYSIS_STATUS.TA_ANALYSES_ID.eq(TA_ANALYSES.ID))
                        .where(TA_ANALYSES.OWNER_TYPE.eq(source.taOwnerType()))
                        .and(TA_ANALYSES.OWNER_ID.eq(entityId))
                        .and(TA_ANALYSES.WORKSPACE_ID.eq(workspaceId))
                        .and(TA_ANALYSIS_STATUS.PROCESSING_STATUS.eq(COMPLETED))
                        .orderBy(TA_ANALYSIS_STATUS.COMPLETED_AT.desc(), TA_ANALYSES.ID.desc())
                        .limit(1));
        // Ties on COMPLETED_AT go to the higher analysis id, so if analyses 7 and 9 completed at
        // the same instant, analysis 9 is chosen.
        return DSL.field(DSL.exists(dslContext
                .selectOne()
                .from(TA_EXTRACTED_TERMS)
                .where(TA_EXTRACTED_TERMS.TA_ANALYSES_ID.eq(latestCompletedAnalysis))
                .and(TA_EXTRACTED_TERMS.CATEGORY.isNotNull())));
    }

    /**
     * Correlated to the outer NEXTGEN_DOCUMENT.ID. MIN gives the document's earliest position in
     * this entity's outline within the workspace; for example, items at index 4 and 2 give 2.
     */
    private Field<Integer> outlineOrderIndex(SummarySource source, int workspaceId, int entityId) {
        // Entity types that own no outline get a typed NULL order index for every document.
        if (source.outlineOwnerType() == null) {
            return castNull(SQLDataType.INTEGER);
        }
        return DSL.field(
                dslContext.select(DSL.min(PROPOSAL_OUTLINE_ITEM.ORDER_INDEX))
                        .from(PROPOSAL_OUTLINE_ITEM)
                        .join(PROPOSAL_OUTLINE)
                        .on(PROPOSAL_OUTLINE.ID.eq(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID))
                        .where(PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                        .and(PROPOSAL_OUTLINE.OWNER_TYPE.eq(source.outlineOwnerType().name()))
                        .and(PROPOSAL_OUTLINE.OWNER_ID.eq(entityId))
                        .and(PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId)));
    }
}
