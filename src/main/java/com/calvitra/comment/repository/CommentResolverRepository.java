/*
 * Maps a commentable target (a report, outline item or matrix-shred run) to the client entity that
 * owns it, and checks that in-report anchors such as paragraphs, sentence offsets and comparison
 * rows really exist. Each container lookup runs one query that yields an owner-type string and an
 * owner id, and passes that pair to toContainer. toContainer turns the pair into a
 * CommentContainer stamped with the surface and the looked-up id, or into empty. The other methods
 * use PostgreSQL JSONB operators to return raw JSON text or a plain yes/no. The only shared state
 * is the injected DSLContext, so the methods need no call order.
 */
package com.calvitra.comment.repository;

import static com.calvitra.documentstore.db.Tables.*;
import static org.jooq.impl.DSL.condition;
import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.inline;
import static org.jooq.impl.DSL.val;

import com.calvitra.comment.domain.CommentContainer;
import com.calvitra.comment.enums.CommentOwnerType;
import com.calvitra.comment.enums.CommentSurface;
import com.calvitra.matrixshred.entity.MatrixShredStatus;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.JSONB;
import org.jooq.Record2;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * The resolver's read queries, isolated from the domain methods: the polymorphic owner
 * identification for each comment container (several owner-scoped report tables and four client
 * entities) and the JSONB sentence / comparison-row probes, each as one explicit DSL method.
 * The container lookups scope to the known client (workspace), so an out-of-client id reads as absent.
 */
@Slf4j
@Repository
@RequiredArgsConstructor
public class CommentResolverRepository {

    /**
     * Column alias for the owner-type string. Every union branch uses it, so the branches line up,
     * but toContainer reads the record by position (value1), not by this name.
     */
    private static final String OWNER_TYPE = "owner_type";
    /**
     * Column alias for the owner id, which toContainer reads as value2.
     */
    private static final String OWNER_ID = "owner_id";
    /**
     * Top-level key inside AMENDMENT_REPORT.COMPARE_RESULTS under which the per-sheet comparison
     * data lives.
     */
    private static final String COMPARE_SHEETS_KEY = "comparedParagraphInfos";

    /**
     * The one injected dependency, set through the Lombok constructor and used by every query
     * here.
     */
    private final DSLContext dslContext;

    /**
     * The container for a shredding report — polymorphic across four owner-scoped shredding
     * tables. The report positively establishes the owner, scoped to the client.
     */
    public Optional<CommentContainer> findShreddingContainer(final int shreddingReportId, final int workspaceId, final CommentSurface surface) {
        // Each branch puts a constant owner type, rendered by inline() as an SQL literal rather
        // than a bind value, next to that table's owner id. Each branch also joins the owner table
        // so the workspace filter applies, and LIMIT 1 caps the whole union. With no ORDER BY, if
        // one report id appeared in several tables, the query does not fix which row comes back.
        // With zero rows, fetchOne returns null.
        final var owner = dslContext.select(
                        inline(CommentOwnerType.PROPOSAL.name()).as(OWNER_TYPE),
                        PROPOSAL_SHREDDING.PROPOSAL_ID.as(OWNER_ID)
                )
                .from(PROPOSAL_SHREDDING)
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_SHREDDING.PROPOSAL_ID))
                .where(PROPOSAL_SHREDDING.SHREDDING_REPORT_ID.eq(shreddingReportId))
                .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .unionAll(dslContext.select(
                                inline(CommentOwnerType.OPPORTUNITY.name()).as(OWNER_TYPE),
                                OPPORTUNITY_SHREDDING.OPPORTUNITY_ID.as(OWNER_ID)
                        )
                        .from(OPPORTUNITY_SHREDDING)
                        .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_SHREDDING.OPPORTUNITY_ID))
                        .where(OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID.eq(shreddingReportId))
                        .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)))
                .unionAll(dslContext.select(
                                inline(CommentOwnerType.MISC_ANALYSIS.name()).as(OWNER_TYPE),
                                MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID.as(OWNER_ID)
                        )
                        .from(MISC_ANALYSIS_SHREDDING)
                        .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID))
                        .where(MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID.eq(shreddingReportId))
                        .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                        .and(miscAnalysisNotDeleted()))
                .unionAll(dslContext.select(
                                inline(CommentOwnerType.CONTRACT.name()).as(OWNER_TYPE),
                                CONTRACT_SHREDDING.CONTRACT_ID.as(OWNER_ID)
                        )
                        .from(CONTRACT_SHREDDING)
                        .join(CONTRACT).on(CONTRACT.ID.eq(CONTRACT_SHREDDING.CONTRACT_ID))
                        .where(CONTRACT_SHREDDING.SHREDDING_REPORT_ID.eq(shreddingReportId))
                        .and(CONTRACT.WORKSPACE_ID.eq(workspaceId)))
                .limit(1)
                .fetchOne();
        // The shredding surface is whatever the caller passed; the other lookups hard-code theirs.
        return toContainer(owner, surface, shreddingReportId, workspaceId);
    }

    /** The container for an acronym report — parallel to shredding, across the two *_ACRONYM tables, scoped to the client. */
    public Optional<CommentContainer> findAcronymContainer(final int acronymReportId, final int workspaceId) {
        // Same union pattern as shredding, with only a proposal branch and a misc-analysis branch.
        // The misc-analysis branch also drops soft-deleted rows.
        final var owner = dslContext.select(
                        inline(CommentOwnerType.PROPOSAL.name()).as(OWNER_TYPE),
                        PROPOSAL_ACRONYM.PROPOSAL_ID.as(OWNER_ID)
                )
                .from(PROPOSAL_ACRONYM)
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_ACRONYM.PROPOSAL_ID))
                .where(PROPOSAL_ACRONYM.ACRONYM_REPORT_ID.eq(acronymReportId))
                .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .unionAll(dslContext.select(
                                inline(CommentOwnerType.MISC_ANALYSIS.name()).as(OWNER_TYPE),
                                MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID.as(OWNER_ID)
                        )
                        .from(MISC_ANALYSIS_ACRONYM)
                        .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID))
                        .where(MISC_ANALYSIS_ACRONYM.ACRONYM_REPORT_ID.eq(acronymReportId))
                        .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                        .and(miscAnalysisNotDeleted()))
                .limit(1)
                .fetchOne();
        // A null owner (no match in either table, or a match in another workspace) becomes empty
        // here.
        return toContainer(owner, CommentSurface.ACRONYM_ENTRY, acronymReportId, workspaceId);
    }

    /**
     * The container for a comparison report — POLYMORPHIC across four amendment-report join
     * tables ({@code PROPOSAL_AMENDMENT} / {@code OPPORTUNITY_AMENDMENT} /
     * {@code MISC_ANALYSIS_AMENDMENT} / {@code CONTRACT_AMENDMENT}), discriminated by which one carries the
     * report id — the amendment-report analogue of {@link #findShreddingContainer}. Scoped to the
     * client; union-all + {@code LIMIT 1} keeps it a single query.
     */
    public Optional<CommentContainer> findAmendmentContainer(final int amendmentReportId, final int workspaceId) {
        // Four branches with the same shape as the shredding lookup, keyed on AMENDMENT_REPORT_ID.
        // Only the misc-analysis branch adds the soft-delete filter.
        final var owner = dslContext.select(
                        inline(CommentOwnerType.PROPOSAL.name()).as(OWNER_TYPE),
                        PROPOSAL_AMENDMENT.PROPOSAL_ID.as(OWNER_ID)
                )
                .from(PROPOSAL_AMENDMENT)
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_AMENDMENT.PROPOSAL_ID))
                .where(PROPOSAL_AMENDMENT.AMENDMENT_REPORT_ID.eq(amendmentReportId))
                .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .unionAll(dslContext.select(
                                inline(CommentOwnerType.OPPORTUNITY.name()).as(OWNER_TYPE),
                                OPPORTUNITY_AMENDMENT.OPPORTUNITY_ID.as(OWNER_ID)
                        )
                        .from(OPPORTUNITY_AMENDMENT)
                        .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_AMENDMENT.OPPORTUNITY_ID))
                        .where(OPPORTUNITY_AMENDMENT.AMENDMENT_REPORT_ID.eq(amendmentReportId))
                        .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)))
                .unionAll(dslContext.select(
                                inline(CommentOwnerType.MISC_ANALYSIS.name()).as(OWNER_TYPE),
                                MISC_ANALYSIS_AMENDMENT.MISC_ANALYSIS_ID.as(OWNER_ID)
                        )
                        .from(MISC_ANALYSIS_AMENDMENT)
                        .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_AMENDMENT.MISC_ANALYSIS_ID))
                        .where(MISC_ANALYSIS_AMENDMENT.AMENDMENT_REPORT_ID.eq(amendmentReportId))
                        .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                        .and(miscAnalysisNotDeleted()))
                .unionAll(dslContext.select(
                                inline(CommentOwnerType.CONTRACT.name()).as(OWNER_TYPE),
                                CONTRACT_AMENDMENT.CONTRACT_ID.as(OWNER_ID)
                        )
                        .from(CONTRACT_AMENDMENT)
                        .join(CONTRACT).on(CONTRACT.ID.eq(CONTRACT_AMENDMENT.CONTRACT_ID))
                        .where(CONTRACT_AMENDMENT.AMENDMENT_REPORT_ID.eq(amendmentReportId))
                        .and(CONTRACT.WORKSPACE_ID.eq(workspaceId)))
                .limit(1)
                .fetchOne();
        // The amendment report id becomes the container id under the COMPARE_RESULT surface.
        return toContainer(owner, CommentSurface.COMPARE_RESULT, amendmentReportId, workspaceId);
    }

    /**
     * The comparison JSONB row payload for one sheet row. Returns the row's raw JSON text for the
     * caller to parse, or empty when the path or row doesn't resolve.
     */
    public Optional<String> findCompareRowJson(final int amendmentReportId, final String sheetName, final int rawStartIndex) {
        // Builds compare_results -> 'comparedParagraphInfos' -> sheetName -> rawStartIndex. The
        // sheet name is bound as text, so it selects an object key. The index is bound as an
        // integer, so PostgreSQL treats it as a zero-based array position. For example, 2 picks
        // the third element, and a negative value counts from the end.
        final Field<JSONB> cell = field("{0} -> {1} -> {2} -> {3}", JSONB.class,
                AMENDMENT_REPORT.COMPARE_RESULTS,
                val(COMPARE_SHEETS_KEY),
                val(sheetName),
                val(rawStartIndex, Integer.class));
        // A missing report row and a path step that does not resolve (the -> operator yields NULL)
        // both become null from fetchOne(cell), and so empty. JSONB::data hands back the stored
        // JSON text unparsed.
        return Optional.ofNullable(dslContext.select(cell)
                        .from(AMENDMENT_REPORT)
                        .where(AMENDMENT_REPORT.ID.eq(amendmentReportId))
                        .fetchOne(cell))
                .map(JSONB::data);
    }

    /** The container for an outline item — the section-content anchor resolves to its single owner, scoped to the client. */
    public Optional<CommentContainer> findOutlineContainer(final int outlineItemId, final int workspaceId) {
        // Unlike the report lookups, the owner type and id come from columns on the outline row
        // rather than from a literal. toContainer's parse step therefore has to reject values it
        // does not recognise.
        final var owner = dslContext.select(
                        PROPOSAL_OUTLINE.OWNER_TYPE.as(OWNER_TYPE),
                        PROPOSAL_OUTLINE.OWNER_ID.as(OWNER_ID)
                )
                .from(PROPOSAL_OUTLINE_ITEM)
                .join(PROPOSAL_OUTLINE).on(PROPOSAL_OUTLINE.ID.eq(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID))
                .where(PROPOSAL_OUTLINE_ITEM.ID.eq(outlineItemId))
                .and(PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId))
                .fetchOne();
        // The container id is the outline item id, not the outline id.
        return toContainer(owner, CommentSurface.OUTLINE_SECTION, outlineItemId, workspaceId);
    }

    /** Whether an outline exists in the client (workspace). */
    public boolean outlineExists(final int outlineId, final int workspaceId) {
        // fetchExists wraps the select in EXISTS, so the query returns a boolean without fetching
        // a row.
        return dslContext.fetchExists(dslContext.selectOne()
                .from(PROPOSAL_OUTLINE)
                .where(PROPOSAL_OUTLINE.ID.eq(outlineId))
                .and(PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId)));
    }

    /**
     * The outline item's {@code NEXTGEN_DOCUMENT_ID}, scoped in-client. Empty when the item is
     * missing, out-of-client, or has no document.
     */
    public Optional<Integer> findOutlineDocumentId(final int outlineItemId, final int workspaceId) {
        // Joins the outline only to apply the workspace filter. A missing row and a NULL document
        // id both become empty, so the caller cannot tell them apart.
        return Optional.ofNullable(dslContext.select(PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID)
                .from(PROPOSAL_OUTLINE_ITEM)
                .join(PROPOSAL_OUTLINE).on(PROPOSAL_OUTLINE.ID.eq(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID))
                .where(PROPOSAL_OUTLINE_ITEM.ID.eq(outlineItemId))
                .and(PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId))
                .fetchOne(PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID));
    }

    /** The outline item's section title; empty when the item is missing or has no title. */
    public Optional<String> findOutlineSectionTitle(final int outlineItemId) {
        // Looks the item up by id alone, with no outline join or workspace condition. A missing
        // row and a NULL title both give empty.
        return Optional.ofNullable(dslContext.select(PROPOSAL_OUTLINE_ITEM.TITLE)
                .from(PROPOSAL_OUTLINE_ITEM)
                .where(PROPOSAL_OUTLINE_ITEM.ID.eq(outlineItemId))
                .fetchOne(PROPOSAL_OUTLINE_ITEM.TITLE));
    }

    /** The container for a completed matrix-shredder run's hits — its owner is whichever client entity the run targeted (opportunity / proposal / contract / misc analysis). */
    public Optional<CommentContainer> findMatrixShredContainer(final int matrixShredId, final int workspaceId) {
        // The CASE checks the four target ids in a fixed order and picks the type of the first
        // non-null one. If more than one is set, the opportunity wins over the proposal, and so
        // on.
        final Field<String> ownerType = DSL
                .when(MATRIX_SHRED.OPPORTUNITY_ID.isNotNull(), inline(CommentOwnerType.OPPORTUNITY.name()))
                .when(MATRIX_SHRED.PROPOSAL_ID.isNotNull(), inline(CommentOwnerType.PROPOSAL.name()))
                .when(MATRIX_SHRED.CONTRACT_ID.isNotNull(), inline(CommentOwnerType.CONTRACT.name()))
                .when(MATRIX_SHRED.MISC_ANALYSIS_ID.isNotNull(), inline(CommentOwnerType.MISC_ANALYSIS.name()))
                .as(OWNER_TYPE);
        // COALESCE uses the same order as the CASE above, so the id always belongs to the type
        // chosen there. If all four ids are NULL, both fields are NULL.
        final Field<Integer> ownerId = DSL.coalesce(MATRIX_SHRED.OPPORTUNITY_ID, MATRIX_SHRED.PROPOSAL_ID,
                MATRIX_SHRED.CONTRACT_ID, MATRIX_SHRED.MISC_ANALYSIS_ID).as(OWNER_ID);

        // The left join keeps runs that have no misc analysis. For those runs the joined DELETED
        // column is NULL, so miscAnalysisNotDeleted passes. A run linked to a soft-deleted misc
        // analysis is dropped even if an earlier id took precedence. Runs whose status is not
        // COMPLETE resolve to empty.
        final var owner = dslContext.select(ownerType, ownerId)
                .from(MATRIX_SHRED)
                .leftJoin(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MATRIX_SHRED.MISC_ANALYSIS_ID))
                .where(MATRIX_SHRED.ID.eq(matrixShredId))
                .and(MATRIX_SHRED.WORKSPACE_ID.eq(workspaceId))
                .and(MATRIX_SHRED.STATUS.eq(MatrixShredStatus.COMPLETE.name()))
                .and(miscAnalysisNotDeleted())
                .fetchOne();
        // The matrix-shred id becomes the container id under the MATRIX_SHRED_HIT surface.
        return toContainer(owner, CommentSurface.MATRIX_SHRED_HIT, matrixShredId, workspaceId);
    }

    /** The hit's display fields in one join — the matched term and its source document name, for the matrix-hit quote label. Empty when unresolvable. */
    public Optional<MatrixShredHitRow> findMatrixShredHit(final int matrixShredId, final int documentPosition, final int ordinal) {
        // A hit is addressed by run id, then the document's position within the run, then the
        // hit's ordinal within that document. fetchOptional gives empty for no row and throws if
        // the join yields more than one.
        return dslContext.select(MATRIX_SHRED_TERM.NAME, MATRIX_SHRED_DOCUMENT.NAME)
                .from(MATRIX_SHRED_HIT)
                .join(MATRIX_SHRED_DOCUMENT).on(MATRIX_SHRED_DOCUMENT.ID.eq(MATRIX_SHRED_HIT.MATRIX_SHRED_DOCUMENT_ID))
                .join(MATRIX_SHRED_TERM).on(MATRIX_SHRED_TERM.ID.eq(MATRIX_SHRED_HIT.TERM_ID))
                .where(MATRIX_SHRED_DOCUMENT.MATRIX_SHRED_ID.eq(matrixShredId))
                .and(MATRIX_SHRED_DOCUMENT.POSITION.eq(documentPosition))
                .and(MATRIX_SHRED_HIT.ORDINAL.eq(ordinal))
                .fetchOptional(hit -> new MatrixShredHitRow(hit.get(MATRIX_SHRED_TERM.NAME), hit.get(MATRIX_SHRED_DOCUMENT.NAME)));
    }

    /** A paragraph's persisted index + its extracted section label (from {@code STATS.sectionNumber}). */
    public record ParagraphRow(int id, Integer paragraphIndex, String sectionNumber) {}

    /** The hit's matched term and its source document name, used to render the matrix-hit quote label. */
    public record MatrixShredHitRow(String termName, String documentName) {}

    /**
     * The paragraph's persisted index + its extracted section label, scoped to the referenced
     * report; empty when the paragraph is not in that report.
     */
    public Optional<ParagraphRow> findParagraphInReport(final int paragraphId, final int shreddingReportId) {
        // STATS is JSONB; the `sectionNumber` is extracted in SQL.
        final Field<String> sectionNumber = field("{0} ->> 'sectionNumber'", String.class, SHREDDING_REPORT_PARAGRAPH.STATS);
        // Matching both the paragraph id and the report id means a paragraph from another report
        // reads as absent. The index can be NULL, hence Integer. sectionNumber is NULL when STATS
        // lacks that key, because ->> returns text or NULL.
        return Optional.ofNullable(dslContext.select(SHREDDING_REPORT_PARAGRAPH.ID, SHREDDING_REPORT_PARAGRAPH.INDEX, sectionNumber)
                        .from(SHREDDING_REPORT_PARAGRAPH)
                        .where(SHREDDING_REPORT_PARAGRAPH.ID.eq(paragraphId))
                        .and(SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID.eq(shreddingReportId))
                        .fetchOne())
                .map(rec -> new ParagraphRow(rec.get(SHREDDING_REPORT_PARAGRAPH.ID),
                        rec.get(SHREDDING_REPORT_PARAGRAPH.INDEX), rec.get(sectionNumber)));
    }

    /**
     * Whether a sentence start-offset exists in the paragraph's persisted sentence list. The
     * sentences are read from the persisted STATS blob, never the request.
     */
    public boolean sentenceOffsetExists(final int paragraphId, final int shreddingReportId, final int sentenceStartOffset) {
        // Expands STATS -> 'report' -> 'sentence' into elements and casts each element's 'start'
        // to int. For example, with starts 0, 42 and 97, an offset of 42 is true and 43 is false.
        // A missing path gives no elements and so false. A non-array value at that path, or a
        // non-integer start, makes PostgreSQL raise an error instead.
        return dslContext.fetchExists(dslContext.selectOne()
                .from(SHREDDING_REPORT_PARAGRAPH)
                .where(SHREDDING_REPORT_PARAGRAPH.ID.eq(paragraphId))
                .and(SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID.eq(shreddingReportId))
                .and(condition("EXISTS (SELECT 1 FROM jsonb_array_elements({0} -> 'report' -> 'sentence') s WHERE (s ->> 'start')::int = {1})",
                        SHREDDING_REPORT_PARAGRAPH.STATS, val(sentenceStartOffset))));
    }

    /** The acronym report's full JSONB results as raw JSON text for the caller to parse; empty when unresolvable. */
    public Optional<String> findAcronymResultsJson(final int acronymReportId) {
        // Selects by report id only. A missing row and a NULL results column both give empty.
        return Optional.ofNullable(dslContext.select(ACRONYM_REPORT.ACRONYM_RESULTS)
                        .from(ACRONYM_REPORT)
                        .where(ACRONYM_REPORT.ID.eq(acronymReportId))
                        .fetchOne(ACRONYM_REPORT.ACRONYM_RESULTS))
                .map(JSONB::data);
    }

    /** A misc-analysis with a null deleted flag is live; only an explicit soft-delete excludes it. */
    private static Condition miscAnalysisNotDeleted() {
        // This condition refers to MISC_ANALYSIS, so any query that uses it must join that table.
        // Otherwise the generated SQL names a table that is not in the FROM clause.
        return MISC_ANALYSIS.DELETED.isNull().or(MISC_ANALYSIS.DELETED.eq(false));
    }

    /**
     * Shared final step for every container lookup. It reads the pair by position: value1 is the
     * type text, value2 is the owner id.
     */
    private static Optional<CommentContainer> toContainer(
            final Record2<String, Integer> owner, final CommentSurface surface, final int containerId, final int workspaceId) {
        // A null record means the query matched nothing: wrong id, another workspace, a
        // soft-deleted misc analysis or an incomplete matrix run.
        if (owner == null) {
            return Optional.empty();
        }
        // The type text comes either from an inline enum name or from an outline column, and
        // parse's empty result covers text it cannot map.
        final Optional<CommentOwnerType> ownerType = CommentOwnerType.parse(owner.value1());
        // Without a known type and a non-null id there is no owner to attach the comment to, so
        // the lookup is treated as unresolved rather than failing.
        if (ownerType.isEmpty() || owner.value2() == null) {
            return Optional.empty();
        }
        // The container keeps the id and workspace the caller asked about, not values read back
        // from the database.
        return Optional.of(new CommentContainer(surface, containerId, workspaceId, ownerType.get(), owner.value2()));
    }
}
