/*
 * Runs read-only queries behind the Technical Alignment analysis and term-visualization views: it
 * resolves table cells and paragraph text, lists term hits for contracts and opportunity
 * documents, returns paragraph-level hit details, and builds per-category statistics. Most methods
 * run hand-written PostgreSQL text with positional ? parameters, so the order of the argument
 * values must match the order of the placeholders. Results pass through executeHitDataQuery or
 * executeParagraphHitsQuery, which map each record onto a model by column alias. Those helpers
 * then replace the '' placeholder columns with SHA-256 hex ids built by hashOrNull. Every
 * analysis-scoped query also checks ta_analyses.workspace_id against the workspace passed in.
 */
package com.calvitra.technicalalignment.repository;

import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_PARAGRAPH;
import static org.jooq.impl.DSL.select;

import com.calvitra.technicalalignment.dto.TermRequestDto;
import com.calvitra.technicalalignment.model.ContractDocumentData;
import com.calvitra.technicalalignment.model.HitData;
import com.calvitra.technicalalignment.model.ParagraphHitData;
import com.calvitra.technicalalignment.model.TableParagraph;
import com.calvitra.technicalalignment.model.TermData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Service;

/**
 * JOOQ Repository for Technical Alignment analysis pages and term-visualization feature.
 */
@Service
@AllArgsConstructor
@Slf4j
public class TechnicalAlignmentQueryRepository {

    /**
     * Uses the PostgreSQL ->> operator to read the "text" key of the stats JSONB as a string; the
     * value is null when the key is missing.
     */
    private static final Field<String> PARAGRAPH_TEXT =
        DSL.field("{0} ->> 'text'", String.class, NEXTGEN_DOCUMENT_PARAGRAPH.STATS);

    /**
     * The shared jOOQ context used by both the typed DSL queries and the plain-SQL fetch calls.
     */
    private final DSLContext dslContext;

    /**
     * Return every cell paragraph belonging to any table that contains
     * at least one of the requested paragraphs. Only cell-paragraphs (with row/cell
     * coordinates) are returned.
     * Tables: nextgen_document_paragraph
     */
    public List<TableParagraph> findCellsOfTablesContaining(
        int documentId, Collection<Integer> paragraphIds) {
        // An empty collection returns early, so no empty IN list is sent; a null collection throws
        // here.
        if (paragraphIds.isEmpty()) {
            return List.of();
        }
        var p = NEXTGEN_DOCUMENT_PARAGRAPH;
        // Built as a subselect and never executed on its own. It collects the table ids of the
        // requested paragraphs, so any requested paragraph that is not inside a table adds
        // nothing.
        var tablesOfParagraphs = select(p.TABLE_ID)
            .from(p)
            .where(p.NEXTGEN_DOCUMENT_ID.eq(documentId))
            .and(p.ID.in(paragraphIds))
            .and(p.TABLE_ID.isNotNull());
        // Returns every paragraph in those tables that has both row and cell coordinates, in
        // document order. For example, if paragraph 10 is in table 5 and paragraph 20 is in no
        // table, the result is exactly the cells of table 5.
        return dslContext
            .select(p.ID, p.TABLE_ID, p.TABLE_ROW_INDEX, p.TABLE_CELL_INDEX, p.TABLE_CELL_SPAN)
            .from(p)
            .where(p.NEXTGEN_DOCUMENT_ID.eq(documentId))
            .and(p.TABLE_ID.in(tablesOfParagraphs))
            .and(p.TABLE_ROW_INDEX.isNotNull())
            .and(p.TABLE_CELL_INDEX.isNotNull())
            .orderBy(p.INDEX)
            .fetch(row -> new TableParagraph(
                row.value1(), row.value2(), row.value3(), row.value4(), row.value5()));
    }

    /**
     * Map of paragraph id → flat text, extracted from the stats JSONB.
     * Tables: nextgen_document_paragraph
     */
    public Map<Integer, String> findParagraphTexts(
        int documentId, Collection<Integer> paragraphIds) {
        // An empty collection returns an empty immutable map without querying the database.
        if (paragraphIds.isEmpty()) {
            return Map.of();
        }
        var p = NEXTGEN_DOCUMENT_PARAGRAPH;
        // fetchMap keys the result by paragraph id. Requested ids that don't belong to this
        // document are absent from the map, and a paragraph whose stats have no text key maps to
        // null.
        return dslContext
            .select(p.ID, PARAGRAPH_TEXT)
            .from(p)
            .where(p.NEXTGEN_DOCUMENT_ID.eq(documentId))
            .and(p.ID.in(paragraphIds))
            .fetchMap(p.ID, PARAGRAPH_TEXT);
    }

    /**
     * Get raw hit data with frequency counts.
     * Returns data with contractId looked up from contract_docs.
     *
     * @param analysisId The ID of the TA analysis
     * @param workspaceId The ID of the workspace
     * @return List of HitData with contractDocumentId populated
     */
    public List<HitData> getRawHitDataWithFrequencyCounts(Integer analysisId, Integer workspaceId) {
        // The LEFT JOINs keep every extracted term of the analysis, so a term with no contract
        // hits still yields one row with null document fields and hits of 0. count(cd.contract_id)
        // counts only hit rows that link to a contract_docs entry. The '' categoryId is a
        // placeholder that is replaced during mapping.
        String query = """
            SELECT
                ch.contract_document_id AS contractDocumentId,
                cd.contract_id AS contractId,
                op.term,
                op.category,
                op.frequency_count AS frequencyCount,
                'ORIGINAL' AS origin,
                nd.name AS documentName,
                '' AS categoryId,
                count(cd.contract_id) AS hits,
                docs.name as contractName
            FROM ta_extracted_terms op
                     JOIN ta_analyses taa ON op.ta_analyses_id = taa.id
                     LEFT JOIN ta_contract_hits ch ON ch.ta_extracted_term_id = op.id and ch.ta_analyses_id = op.ta_analyses_id
                     LEFT JOIN public.nextgen_document nd ON ch.contract_document_id = nd.id
                     LEFT JOIN contract_docs cd ON cd.nextgen_document_id = ch.contract_document_id
                     LEFT JOIN contract docs ON docs.id = cd.contract_id
            WHERE op.ta_analyses_id = ?
              AND taa.workspace_id = ?
            GROUP BY ch.contract_document_id, cd.contract_id, op.term, op.category, op.frequency_count,  nd.name, docs.name
            ORDER BY op.term
            """;

        // Takes two parameters, in placeholder order: analysis id, then workspace id.
        return executeHitDataQuery(query, analysisId, workspaceId);
    }

    /**
     * Get raw hit data for a specific contract with frequency counts.
     *
     * @param analysisId The ID of the TA analysis
     * @param contractDocumentId The ID of the contract document
     * @param workspaceId The ID of the workspace
     * @return List of HitData for the specific contract
     */
    public List<HitData> getRawHitDataForContract(Integer analysisId, Integer contractDocumentId, Integer workspaceId) {
        // Here the contract hits are limited by document in the JOIN condition rather than by
        // analysis, and origin comes from hit_source. Because ch.hit_source is part of the GROUP
        // BY, one term can produce several rows, one per hit source.
        String query = """

            SELECT
                ch.contract_document_id AS contractDocumentId,
                cd.contract_id AS contractId,
                op.term,
                op.category,
                op.frequency_count AS frequencyCount,
                ch.hit_source AS origin,
                nd.name AS documentName,
                '' AS categoryId,
                count(cd.contract_id) AS hits,
                docs.name as contractName
            FROM ta_extracted_terms op
                     JOIN ta_analyses taa ON op.ta_analyses_id = taa.id
                     LEFT JOIN ta_contract_hits ch ON ch.ta_extracted_term_id = op.id and ch.contract_document_id = ?
                     LEFT JOIN public.nextgen_document nd ON ch.contract_document_id = nd.id
                     LEFT JOIN contract_docs cd ON cd.nextgen_document_id = ch.contract_document_id
                     LEFT JOIN contract docs ON docs.id = cd.contract_id
            WHERE op.ta_analyses_id = ?
              AND taa.workspace_id = ?
            GROUP BY ch.contract_document_id, cd.contract_id, op.term, op.category, op.frequency_count, ch.hit_source, nd.name, docs.name
            ORDER BY op.category, op.term
            """;

        // contractDocumentId is bound first because its placeholder sits in the JOIN, before the
        // two WHERE placeholders.
        return executeHitDataQuery(query, contractDocumentId, analysisId, workspaceId);
    }

    /**
     * Get raw hit data for the opportunity document from JSONB hit_details.
     *
     * @param analysisId The ID of the TA analysis
     * @param opportunityDocumentId The ID of the opportunity document
     * @param workspaceId The ID of the workspace
     * @return List of HitData for the opportunity (ORIGINAL origin)
     */
    public List<HitData> getRawHitDataForOpportunity(Integer analysisId, Integer opportunityDocumentId, Integer workspaceId) {
        // Expands each term's hit_details JSONB array into one row per hit and keeps only the hits
        // whose documentId equals the opportunity document. COUNT(*) therefore counts that term's
        // hits in the document. Terms with an empty or null hit_details array produce no row at
        // all, because the CROSS JOIN yields nothing for them. contractName repeats the document
        // name.
        String query = """
            SELECT
                CAST(hit->>'documentId' AS INTEGER) AS contractDocumentId,
                NULL AS contractId,
                op.term,
                op.category,
                op.frequency_count AS frequencyCount,
                'ORIGINAL' AS origin,
                nd.name AS documentName,
                '' AS categoryId,
                COUNT(*) AS hits,
                nd.name as contractName
            FROM ta_extracted_terms op
            JOIN ta_analyses taa ON op.ta_analyses_id = taa.id
            CROSS JOIN jsonb_array_elements(op.hit_details) AS hit
            LEFT JOIN public.nextgen_document nd ON CAST(hit->>'documentId' AS INTEGER) = nd.id
            WHERE op.ta_analyses_id = ?
              AND taa.workspace_id = ?
              AND CAST(hit->>'documentId' AS INTEGER) = ?
            GROUP BY CAST(hit->>'documentId' AS INTEGER), op.term, op.category, op.frequency_count, nd.name
            ORDER BY op.category, op.term
            """;

        // The opportunity document id is bound last to match its placeholder in the final WHERE
        // condition.
        return executeHitDataQuery(query, analysisId, workspaceId, opportunityDocumentId);
    }


    /**
     * Get paragraph-level hit details for a contract document.
     * Returns only the paragraphs where hits occurred, with their text and metadata.
     *
     * @param ownerId The ID of the owner
     * @param contractDocumentId The ID of the contract document
     * @param requestedTerms Terms to filter by; all terms when null or empty
     * @param workspaceId The ID of the workspace
     * @return List of paragraph hit data with paragraph text and metadata
     */
    public List<ParagraphHitData> getParagraphHitsForContract(
        Integer ownerId, Integer contractDocumentId, List<TermRequestDto> requestedTerms, int workspaceId) {
        // Term filtering applies only when at least one term is requested; a null or empty list
        // returns hits for every term.
        final var filterByTerms = requestedTerms != null && !requestedTerms.isEmpty();
        // Matches each term against a single text[] parameter with ANY, so the SQL stays the same
        // whatever the number of terms.
        final var termFilterClause = filterByTerms ? "AND op.term = ANY(?::text[])\n" : "";
        // The analysis is not passed in; the subquery picks the owner's most recently created
        // analysis in the workspace. DISTINCT collapses duplicate hit rows, and pageNumber is cast
        // to an integer only when the stats JSON contains it.
        final var queryBuilder = """
            SELECT DISTINCT
                ch.contract_paragraph_id AS paragraphId,
                ch.paragraph_index AS paragraphIndex,
                ch.position_in_paragraph AS positionInParagraph,
                ch.searched_text AS searchedText,
                ch.hit_source AS hitSource,
                op.term,
                op.category,
                op.frequency_count AS frequencyCount,
                nd.name AS documentName,
                ndp.stats->>'text' AS paragraphText,
                CASE
                    WHEN ndp.stats->>'pageNumber' IS NOT NULL THEN (ndp.stats->>'pageNumber')::integer
                    ELSE NULL
                END AS pageNumber,
                '' AS categoryId,
                '' AS termId
            FROM ta_contract_hits ch
            JOIN ta_extracted_terms op ON ch.ta_extracted_term_id = op.id
            JOIN ta_analyses taa ON op.ta_analyses_id = taa.id
            JOIN public.nextgen_document nd ON ch.contract_document_id = nd.id
            JOIN public.nextgen_document_paragraph ndp ON ch.contract_paragraph_id = ndp.id
            WHERE ch.ta_analyses_id = (select id from ta_analyses where owner_id=? AND workspace_id=? order by created_at desc limit 1)
            AND ch.contract_document_id = ?
            AND taa.workspace_id=?
            """ + termFilterClause + "ORDER BY ch.paragraph_index\n";

        // Parameters are added in placeholder order: owner and workspace for the subquery, then
        // the document, then the workspace check on taa.
        var queryParams = new ArrayList<>();
        queryParams.add(ownerId);
        queryParams.add(workspaceId);
        queryParams.add(contractDocumentId);
        queryParams.add(workspaceId);

        if (filterByTerms) {
            List<String> terms = requestedTerms.stream().map(TermRequestDto::getName).toList();
            // The names are passed as a String[] so that they bind to the ?::text[] placeholder.
            // They go in last because the filter clause is appended after all the other
            // conditions.
            queryParams.add(terms.toArray(String[]::new));
        }

        // Uses the Object[] overload because the parameter count varies, with four or five values.
        return executeParagraphHitsQuery(queryBuilder, queryParams.toArray());
    }

    /**
     * Get paragraph-level hit details for the owner document.
     * Uses JSONB hit_details to find and map paragraph texts.
     *
     * @param ownerId The ID of the owner
     * @param ownerDocumentId The ID of the document that owns the terms
     * @param requestedTerms Terms to filter by; all terms when null or empty
     * @param workspaceId The ID of the workspace
     * @return List of paragraph hit data for the owner document
     */
    public List<ParagraphHitData> getParagraphHitsForOwnerDocument(
        Integer ownerId, Integer ownerDocumentId, List<TermRequestDto> requestedTerms, int workspaceId) {
        // Same term-filter rule as getParagraphHitsForContract: a null or empty list means all
        // terms.
        final var filterByTerms = requestedTerms != null && !requestedTerms.isEmpty();
        final var termFilterClause = filterByTerms ? "AND op.term = ANY(?::text[])\n" : "";
        // Reads positions and searched text from each hit_details element rather than from
        // ta_contract_hits. The paragraph and document are LEFT JOINed, so paragraphText,
        // pageNumber and documentName are null when the referenced row is missing. hitSource is
        // always 'ORIGINAL'.
        String query = """
            SELECT DISTINCT
                CAST(hit->>'paragraphId' AS INTEGER) AS paragraphId,
                CAST(hit->>'paragraphIndex' AS INTEGER) AS paragraphIndex,
                CAST(hit->>'positionInParagraph' AS INTEGER) AS positionInParagraph,
                hit->>'searchedText' AS searchedText,
                'ORIGINAL' AS hitSource,
                op.term,
                op.category,
                op.frequency_count AS frequencyCount,
                nd.name AS documentName,
                ndp.stats->>'text' AS paragraphText,
                CASE
                    WHEN ndp.stats->>'pageNumber' IS NOT NULL THEN (ndp.stats->>'pageNumber')::integer
                    ELSE NULL
                END AS pageNumber,
                '' AS categoryId,
                '' AS termId
            FROM ta_extracted_terms op
            JOIN ta_analyses taa ON op.ta_analyses_id = taa.id
            CROSS JOIN jsonb_array_elements(op.hit_details) AS hit
            LEFT JOIN public.nextgen_document nd ON CAST(hit->>'documentId' AS INTEGER) = nd.id
            LEFT JOIN public.nextgen_document_paragraph ndp ON CAST(hit->>'paragraphId' AS INTEGER) = ndp.id
            WHERE taa.id = (select id from ta_analyses where owner_id=? AND workspace_id=? order by created_at desc limit 1)
              AND CAST(hit->>'documentId' AS INTEGER) = ?
              AND taa.workspace_id=?
            """ + termFilterClause + "ORDER BY CAST(hit->>'paragraphIndex' AS INTEGER)\n";

        // Same placeholder order as the contract query: owner, workspace, document id, workspace.
        var queryParams = new ArrayList<>();
        queryParams.add(ownerId);
        queryParams.add(workspaceId);
        queryParams.add(ownerDocumentId);
        queryParams.add(workspaceId);

        // The term array goes last to match the appended ANY clause.
        if (filterByTerms) {
            List<String> terms = requestedTerms.stream().map(TermRequestDto::getName).toList();
            queryParams.add(terms.toArray(String[]::new));
        }

        return executeParagraphHitsQuery(query, queryParams.toArray());
    }

    // ============ HELPER METHODS FOR QUERY EXECUTION ============

    /**
     * Execute a HitData query and map results to HitData objects.
     */
    private List<HitData> executeHitDataQuery(String query, Object... params) {
        // The plain-SQL fetch binds params positionally, in the order given by each caller.
        return dslContext.fetch(query, params)
            .stream()
            .map(record -> {
                // record.into maps columns onto HitData by their SQL aliases.
                HitData hitData = record.into(HitData.class);
                // Replaces the '' categoryId with a SHA-256 hex digest of the category name. The
                // same category therefore always gets the same 64-character id across all queries,
                // and a null category keeps a null id.
                hitData.setCategoryId(hashOrNull(hitData.getCategory()));
                return hitData;
            })
            .toList();
    }

    /**
     * Deterministic and stateless; executeHitDataQuery and executeParagraphHitsQuery both use it
     * to turn names into ids.
     */
    static String hashOrNull(String value) {
        return value == null ? null : DigestUtils.sha256Hex(value);
    }

    /**
     * Execute a ParagraphHitData query and map results to ParagraphHitData objects.
     */
    private List<ParagraphHitData> executeParagraphHitsQuery(String query, Object[] params) {
        // Uses the same mapping approach as executeHitDataQuery, but it also fills in a term id.
        return dslContext.fetch(query, params)
            .stream()
            .map(record -> {
                ParagraphHitData hitData = record.into(ParagraphHitData.class);
                hitData.setCategoryId(hashOrNull(hitData.getCategory()));
                // The term id is the SHA-256 hex digest of the term text, so one term gets the
                // same id in every paragraph it appears in.
                hitData.setTermId(hashOrNull(hitData.getTerm()));
                return hitData;
            })
            .toList();
    }

    /**
     * Get category-level statistics: number of terms per category.
     * Returns a map of category name -> count of unique terms in that category.
     *
     * @param analysisId The ID of the TA analysis
     * @param workspaceId The ID of the workspace
     * @return Map of category name to term count
     */
    public Map<String, Integer> getCategoriesTermHitCounts(Integer analysisId, Integer workspaceId) {
        // The inner query groups by term and category, giving one row per distinct term. The outer
        // query counts those rows per category. For example, a category with terms x and y gives
        // 2, however many hits x has. The contract-hit join does not change this count because the
        // inner GROUP BY collapses its rows.
        String query = """
            SELECT
                category,
                COUNT(category) as term_count
            FROM (
                SELECT
                    op.category
                FROM
                    ta_extracted_terms op
                    JOIN ta_analyses taa ON op.ta_analyses_id = taa.id
                    LEFT JOIN ta_contract_hits ch
                        ON op.id = ch.ta_extracted_term_id
                        AND ch.ta_analyses_id = ?
                WHERE op.ta_analyses_id = ?
                  AND taa.workspace_id = ?
                GROUP BY op.term, op.category
                --HAVING COUNT(ch.id) > 0
                ORDER BY op.category, op.term
            ) as t
            GROUP BY category
            ORDER BY category
            """;

        // analysisId is bound twice, once for the join condition and once for the WHERE clause.
        // The outer GROUP BY makes the category keys unique for toMap.
        return dslContext.fetch(query, analysisId, analysisId, workspaceId)
            .stream()
            .collect(java.util.stream.Collectors.toMap(
                record -> record.get("category", String.class),
                record -> record.get("term_count", Integer.class)
            ));
    }

    /**
     * Get category-level statistics: total number of hits per category.
     * Returns a map of category name -> total frequency count from extracted terms.
     *
     * @param analysisId The ID of the TA analysis
     * @param workspaceId The ID of the workspace
     * @return Map of category name to total hits
     */
    public Map<String, Integer> getCategoryHitsForAnalysis(Integer analysisId, Integer workspaceId) {
        // Sums the stored frequency_count of each term, not the rows in ta_contract_hits. The SQL
        // ordering is lost because Collectors.toMap does not keep insertion order.
        String query = """
            SELECT
                category,
                SUM(frequency_count) as total_hits
            FROM ta_extracted_terms op
            JOIN ta_analyses taa ON op.ta_analyses_id = taa.id
            WHERE op.ta_analyses_id = ?
              AND taa.workspace_id = ?
            GROUP BY category
            ORDER BY SUM(frequency_count) DESC
            """;

        // Keys are unique because of GROUP BY category, so toMap meets no duplicate keys.
        return dslContext.fetch(query, analysisId, workspaceId)
            .stream()
            .collect(java.util.stream.Collectors.toMap(
                record -> record.get("category", String.class),
                record -> record.get("total_hits", Integer.class)
            ));
    }

    /**
     * Get the terms of the analysis that have hits in the given contract document,
     * with their frequency and hit counts, grouped by category.
     *
     * @param analysisId The ID of the TA analysis
     * @param contractDocumentId The ID of the contract document
     * @param workspaceId The ID of the workspace
     * @return Map of category name to list of terms with their hit counts in this document
     */
    public Map<String, List<TermData>> getAllTermsWithHitsForAnalysisAndContract(
        Integer analysisId, Integer contractDocumentId, Integer workspaceId) {

        // The WHERE condition on ch.contract_document_id removes the rows that the LEFT JOIN would
        // keep for terms with no hit in this document. As a result, only terms with at least one
        // hit there are returned. hits counts only the hit rows linked to a contract_docs entry.
        String query = """
            SELECT
                op.term,
                op.category,
                op.frequency_count AS frequencyCount,
                count(cd.contract_id) AS hits
            FROM ta_extracted_terms op
                JOIN ta_analyses taa ON op.ta_analyses_id = taa.id
                LEFT JOIN ta_contract_hits ch ON ch.ta_extracted_term_id = op.id and ch.ta_analyses_id = op.ta_analyses_id
                LEFT JOIN public.nextgen_document nd ON ch.contract_document_id = nd.id
                LEFT JOIN contract_docs cd ON cd.nextgen_document_id = ch.contract_document_id
            WHERE op.ta_analyses_id = ?
              AND ch.contract_document_id = ?
              AND taa.workspace_id = ?
            GROUP BY op.term, op.category, op.frequency_count
            ORDER BY op.category, op.term
            """;

        // into maps each row onto TermData by column alias.
        var results = dslContext.fetch(query, analysisId, contractDocumentId, workspaceId)
            .into(TermData.class);

        // Groups the terms by category, with terms that have no category under a null key; inside
        // each list the terms keep the SQL order by term.
        return results.stream()
            .collect(java.util.HashMap<String, List<TermData>>::new,
                (map, term) -> map.computeIfAbsent(term.getCategory(), k -> new ArrayList<>()).add(term),
                java.util.HashMap::putAll);
    }

    /**
     * Get all contract documents included in an analysis.
     * Extracts document information from the JSONB contracts field.
     *
     * @param analysisId The ID of the TA analysis
     * @param workspaceId The ID of the workspace
     * @return List of contract documents with their metadata
     */
    public List<ContractDocumentData> getAllContractDocumentsFromAnalysis(Integer analysisId, Integer workspaceId) {

        // Expands the analysis's contracts array and then each contract's documents array, so one
        // document listed under two contracts yields two rows. DISTINCT removes exact duplicates
        // only.
        String query = """
            SELECT DISTINCT
                (doc->>'documentId')::integer AS documentId,
                doc->>'documentName' AS documentName,
                (contract->>'contractId')::integer AS contractId,
                contract->>'contractName' AS contractName
            FROM ta_analyses ta,
                 jsonb_array_elements(ta.contracts) AS contract,
                 jsonb_array_elements(contract->'documents') AS doc
            WHERE ta.id = ?
              AND ta.workspace_id = ?
            ORDER BY documentId
            """;

        // Rows map onto ContractDocumentData by alias; an analysis outside the workspace or with
        // no contracts returns an empty list.
        return dslContext.fetch(query, analysisId, workspaceId)
            .into(ContractDocumentData.class);
    }
}
