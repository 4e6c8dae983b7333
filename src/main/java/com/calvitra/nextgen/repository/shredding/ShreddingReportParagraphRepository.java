/*
 * Stores shredding report paragraphs, reads them back and rewrites their stats JSON, all through
 * one jOOQ context. Paragraphs go in as one batch insert. They come back as ordered streams,
 * either for a whole report or for one table in it. Stats are updated one paragraph at a time or
 * in keyed batches. Batch updates and the single lookup are scoped to a workspace: the paragraph's
 * report id must appear in a shredding link table joined to a proposal, opportunity, misc analysis
 * or contract in that workspace. A row outside that scope is left unchanged or not returned, and
 * no error is raised.
 */
package com.calvitra.nextgen.repository.shredding;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.MiscAnalysis;
import com.calvitra.documentstore.db.tables.MiscAnalysisShredding;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReportParagraph;
import com.calvitra.documentstore.db.tables.records.ShreddingReportParagraphRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.jooq.Query;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ShreddingReportParagraphRepository {

    /**
     * Shared jOOQ context; every record, query and batch in this class is built and run through
     * it.
     */
    private final DSLContext dslContext;

    @Autowired
    public ShreddingReportParagraphRepository(final DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    public void batchCreateParagraphs(final List<ShreddingReportParagraph> paragraphs) {
        // Each paragraph is copied into a new record attached to the paragraph table, so
        // batchInsert knows the target table and columns.
        final List<ShreddingReportParagraphRecord> records = paragraphs
                .stream()
                .map(paragraph -> dslContext.newRecord(Tables.SHREDDING_REPORT_PARAGRAPH, paragraph))
                .collect(Collectors.toList());
        dslContext.batchInsert(records).execute();
    }

    @Deprecated(since = "7.3", forRemoval = false)
    @NotNull
    public Stream<ShreddingReportParagraph> streamParagraphsByReportId(final int shreddingReportId) {
        // Ordered by paragraph id. jOOQ's fetchStream is lazy and keeps its JDBC cursor open, so
        // callers must close the stream, for example with try-with-resources.
        return dslContext
                .selectFrom(Tables.SHREDDING_REPORT_PARAGRAPH)
                .where(Tables.SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID.eq(shreddingReportId))
                .orderBy(Tables.SHREDDING_REPORT_PARAGRAPH.ID)
                .fetchStreamInto(ShreddingReportParagraph.class);
    }

    @Deprecated(since = "7.3", forRemoval = false)
    @NotNull
    public Stream<ShreddingReportParagraph> streamParagraphsByReportIdAndTableId(final int shreddingReportId, final int tableId) {
        // Rows are sorted by row, then cell, then paragraph index, so a 2x2 table yields row 0
        // cell 0, row 0 cell 1, row 1 cell 0, row 1 cell 1. The TABLE_ID sort key is constant
        // under this filter. The stream must be closed like the one above.
        return dslContext
                .selectFrom(Tables.SHREDDING_REPORT_PARAGRAPH)
                .where(Tables.SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID.eq(shreddingReportId)
                        .and(Tables.SHREDDING_REPORT_PARAGRAPH.TABLE_ID.eq(tableId)))
                .orderBy(
                        Tables.SHREDDING_REPORT_PARAGRAPH.TABLE_ID,
                        Tables.SHREDDING_REPORT_PARAGRAPH.TABLE_ROW_INDEX,
                        Tables.SHREDDING_REPORT_PARAGRAPH.TABLE_CELL_INDEX,
                        Tables.SHREDDING_REPORT_PARAGRAPH.INDEX)
                .fetchStreamInto(ShreddingReportParagraph.class);
    }

    /**
     * Sets the stats, word count and sentence count of a single paragraph by id, with no workspace
     * or report check. An unknown id updates nothing.
     */
    public void updateParagraphAnalysis(final int id,
                                        final String analysis,
                                        final int wordCount,
                                        final Integer[] sentenceIndices) {
        // Only the number of sentence indices is stored, not the indices. A null array counts as
        // zero, and {0, 4, 9} gives 3.
        final int sentenceCount = sentenceIndices == null ? 0 : sentenceIndices.length;
        // JSONB.valueOf only wraps the text, so malformed analysis JSON fails when the update
        // executes, not here.
        dslContext
                .update(Tables.SHREDDING_REPORT_PARAGRAPH)
                .set(Tables.SHREDDING_REPORT_PARAGRAPH.STATS, JSONB.valueOf(analysis))
                .set(Tables.SHREDDING_REPORT_PARAGRAPH.WORD_COUNT, wordCount)
                .set(Tables.SHREDDING_REPORT_PARAGRAPH.SENTENCE_COUNT, sentenceCount)
                .where(Tables.SHREDDING_REPORT_PARAGRAPH.ID.equal(id))
                .execute();
    }

    /**
     * Builds one update per map entry, keyed by paragraph id. Each update also requires the given
     * report id and a link from that report to an opportunity in the workspace. For example, entry
     * 17 with report 5 changes nothing if paragraph 17 belongs to report 6, or if report 5 is not
     * linked to an opportunity in the workspace.
     */
    public void batchUpdateOpportunityParagraphStats(final int shreddingReportId, final Map<Integer, JSONB> idsToStatsMap, final int workspaceId) {
        final List<Query> queries = new ArrayList<>();
        for (Map.Entry<Integer, JSONB> idToStats : idsToStatsMap.entrySet()) {
            queries.add(dslContext.update(Tables.SHREDDING_REPORT_PARAGRAPH)
                    .set(Tables.SHREDDING_REPORT_PARAGRAPH.STATS, idToStats.getValue())
                            .where(Tables.SHREDDING_REPORT_PARAGRAPH.ID.eq(idToStats.getKey()))
                            .and(Tables.SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID.eq(shreddingReportId))
                    .and(Tables.SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID.in(
                            dslContext.select(Tables.OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID)
                                    .from(Tables.OPPORTUNITY_SHREDDING)
                                    .join(Tables.OPPORTUNITY)
                                    .on(Tables.OPPORTUNITY.ID.eq(Tables.OPPORTUNITY_SHREDDING.OPPORTUNITY_ID))
                                    .where(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                    ))
            );
        }
        // All the updates are sent together as one batch, so each entry's subquery is evaluated in
        // its own statement.
        dslContext.batch(queries).execute();
    }


    /**
     * Same as the opportunity version, but the report must be linked through the proposal
     * shredding table to a proposal in the workspace.
     */
    public void batchUpdateProposalParagraphStats(final int shreddingReportId, final Map<Integer, JSONB> idsToStatsMap, final int workspaceId) {
        final List<Query> queries = new ArrayList<>();
        for (Map.Entry<Integer, JSONB> idToStats : idsToStatsMap.entrySet()) {
            queries.add(dslContext.update(Tables.SHREDDING_REPORT_PARAGRAPH)
                    .set(Tables.SHREDDING_REPORT_PARAGRAPH.STATS, idToStats.getValue())
                    .where(Tables.SHREDDING_REPORT_PARAGRAPH.ID.eq(idToStats.getKey()))
                    .and(Tables.SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID.eq(shreddingReportId))
                    .and(Tables.SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID.in(
                            dslContext.select(Tables.PROPOSAL_SHREDDING.SHREDDING_REPORT_ID)
                                    .from(Tables.PROPOSAL_SHREDDING)
                                    .join(Tables.PROPOSAL)
                                    .on(Tables.PROPOSAL.ID.eq(Tables.PROPOSAL_SHREDDING.PROPOSAL_ID))
                                    .where(Tables.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                    ))
            );
        }
        dslContext.batch(queries).execute();
    }

    /**
     * Unlike the other batch updates, this also requires the misc analysis not to be deleted. The
     * read scope in reportReachableFromWorkspace has no such check, so a paragraph can be readable
     * here yet not updatable.
     */
    public void batchUpdateMiscAnalysisParagraphStats(int shreddingReportId, Map<Integer, JSONB> idsToStatsMap, int workspaceId) {
        final List<Query> queries = new ArrayList<>();
        for (Map.Entry<Integer, JSONB> idToStats : idsToStatsMap.entrySet()) {
            queries.add(dslContext.update(Tables.SHREDDING_REPORT_PARAGRAPH)
                    .set(Tables.SHREDDING_REPORT_PARAGRAPH.STATS, idToStats.getValue())
                    .where(Tables.SHREDDING_REPORT_PARAGRAPH.ID.eq(idToStats.getKey()))
                    .and(Tables.SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID.eq(shreddingReportId))
                    .and(Tables.SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID.in(
                            dslContext.select(MiscAnalysisShredding.MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID)
                                    .from(MiscAnalysisShredding.MISC_ANALYSIS_SHREDDING)
                                    .join(MiscAnalysis.MISC_ANALYSIS)
                                    .on(MiscAnalysis.MISC_ANALYSIS.ID.eq(MiscAnalysisShredding.MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID))
                                    .where(MiscAnalysis.MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                                    .and(MiscAnalysis.MISC_ANALYSIS.DELETED.eq(false))
                    ))
            );
        }
        dslContext.batch(queries).execute();
    }

    /**
     * Same pattern as the other batch updates, with the report linked through the contract
     * shredding table to a contract in the workspace.
     */
    public void batchUpdateContractParagraphStats(final int shreddingReportId, final Map<Integer, JSONB> idsToStatsMap, final int workspaceId) {
        final List<Query> queries = new ArrayList<>();
        for (Map.Entry<Integer, JSONB> idToStats : idsToStatsMap.entrySet()) {
            queries.add(dslContext.update(Tables.SHREDDING_REPORT_PARAGRAPH)
                    .set(Tables.SHREDDING_REPORT_PARAGRAPH.STATS, idToStats.getValue())
                    .where(Tables.SHREDDING_REPORT_PARAGRAPH.ID.eq(idToStats.getKey()))
                    .and(Tables.SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID.eq(shreddingReportId))
                    .and(Tables.SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID.in(
                            dslContext.select(Tables.CONTRACT_SHREDDING.SHREDDING_REPORT_ID)
                                    .from(Tables.CONTRACT_SHREDDING)
                                    .join(Tables.CONTRACT)
                                    .on(Tables.CONTRACT.ID.eq(Tables.CONTRACT_SHREDDING.CONTRACT_ID))
                                    .where(Tables.CONTRACT.WORKSPACE_ID.eq(workspaceId))
                    ))
            );
        }
        dslContext.batch(queries).execute();
    }

    /**
     * fetchOneInto yields null when no paragraph matches both the id and the workspace scope. That
     * null becomes an empty Optional, so a paragraph in another workspace looks the same as a
     * missing one.
     */
    public Optional<ShreddingReportParagraph> getParagraphByIdAndWorkspace(final int paragraphId, final int workspaceId) {
        return Optional.ofNullable(dslContext.selectFrom(Tables.SHREDDING_REPORT_PARAGRAPH)
                .where(Tables.SHREDDING_REPORT_PARAGRAPH.ID.eq(paragraphId))
                .and(reportReachableFromWorkspace(workspaceId))
                .fetchOneInto(ShreddingReportParagraph.class));
    }

    /**
     * Combines four IN subqueries with OR. A paragraph passes if its report is linked to any
     * proposal, opportunity, misc analysis or contract in the workspace. Deleted misc analyses
     * still count here.
     */
    private Condition reportReachableFromWorkspace(final int workspaceId) {
        return  DSL.or(
                Tables.SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID.in(
                        dslContext.select(Tables.PROPOSAL_SHREDDING.SHREDDING_REPORT_ID)
                                .from(Tables.PROPOSAL_SHREDDING)
                                .join(Tables.PROPOSAL)
                                .on(Tables.PROPOSAL.ID.eq(Tables.PROPOSAL_SHREDDING.PROPOSAL_ID))
                                .where(Tables.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                ),
                Tables.SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID.in(
                        dslContext.select(Tables.OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID)
                                .from(Tables.OPPORTUNITY_SHREDDING)
                                .join(Tables.OPPORTUNITY)
                                .on(Tables.OPPORTUNITY.ID.eq(Tables.OPPORTUNITY_SHREDDING.OPPORTUNITY_ID))
                                .where(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                ),
                Tables.SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID.in(
                        dslContext.select(MiscAnalysisShredding.MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID)
                                .from(MiscAnalysisShredding.MISC_ANALYSIS_SHREDDING)
                                .join(MiscAnalysis.MISC_ANALYSIS)
                                .on(MiscAnalysis.MISC_ANALYSIS.ID.eq(MiscAnalysisShredding.MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID))
                                .where(MiscAnalysis.MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                ),
                Tables.SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID.in(
                        dslContext.select(Tables.CONTRACT_SHREDDING.SHREDDING_REPORT_ID)
                                .from(Tables.CONTRACT_SHREDDING)
                                .join(Tables.CONTRACT)
                                .on(Tables.CONTRACT.ID.eq(Tables.CONTRACT_SHREDDING.CONTRACT_ID))
                                .where(Tables.CONTRACT.WORKSPACE_ID.eq(workspaceId))
                )
        );
    }

}
