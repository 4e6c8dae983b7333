/*
 * Data access for the terms an analysis extracted (ta_extracted_terms) and the hits they have.
 * Term rows are created, updated and looked up with jOOQ. Hits are found in the database by a
 * case-insensitive search of each term in the paragraph texts (stats->>'text'): opportunity hits
 * (in the analysis's own documents) come back as one JSON array per term for hit_details, and
 * contract hits (in the contract documents of the analysis's contracts snapshot) are inserted into
 * ta_contract_hits in one statement.
 */
package com.calvitra.technicalalignment.repository;

import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DOCS;
import static com.calvitra.documentstore.db.Tables.TA_EXTRACTED_TERMS;

import com.calvitra.documentstore.db.tables.pojos.Opportunity;
import com.calvitra.documentstore.db.tables.pojos.TaExtractedTerms;
import com.calvitra.documentstore.db.tables.records.TaExtractedTermsRecord;
import com.calvitra.technicalalignment.dto.TaOpportunityDocumentDto;
import com.calvitra.technicalalignment.dto.TaOpportunityDto;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class TechnicalAlignmentTermRepository {

    private final DSLContext dslContext;

    /** Inserts a term and returns it with its generated id. */
    public TaExtractedTerms create(TaExtractedTerms term) {
        TaExtractedTermsRecord record = dslContext.newRecord(TA_EXTRACTED_TERMS, term);
        record.changed(TA_EXTRACTED_TERMS.ID, false);
        record.store();
        return record.into(TaExtractedTerms.class);
    }

    /** Writes every column of a stored term. */
    public void update(TaExtractedTerms term) {
        TaExtractedTermsRecord record = dslContext.newRecord(TA_EXTRACTED_TERMS, term);
        dslContext.executeUpdate(record);
    }

    public Optional<TaExtractedTerms> findById(Integer id) {
        return dslContext.selectFrom(TA_EXTRACTED_TERMS).where(TA_EXTRACTED_TERMS.ID.eq(id))
                .fetchOptionalInto(TaExtractedTerms.class);
    }

    /** The analysis's term with exactly this spelling. */
    public Optional<TaExtractedTerms> findByOpportunityTermForAnAnalysis(Integer analysisId, String term) {
        return dslContext.selectFrom(TA_EXTRACTED_TERMS)
                .where(TA_EXTRACTED_TERMS.TA_ANALYSES_ID.eq(analysisId))
                .and(TA_EXTRACTED_TERMS.TERM.eq(term))
                .limit(1)
                .fetchOptionalInto(TaExtractedTerms.class);
    }

    /** How often the term occurs (case-insensitively) in the paragraphs of the analysis's documents. */
    public Integer getTermCountIntoFromOpportunitiesDocumentsInTheAnalysis(String term, Integer analysisId,
                                                                          Integer workspaceId) {
        if (term == null || term.isBlank()) {
            return 0;
        }
        return dslContext.fetchOptional("""
                SELECT COALESCE(SUM((length(lower(p.stats->>'text'))
                                     - length(replace(lower(p.stats->>'text'), lower(?), ''))) / length(?)), 0)::int
                FROM ta_analysis_documents d
                JOIN ta_analyses a ON a.id = d.ta_analysis_id
                JOIN nextgen_document_paragraph p ON p.nextgen_document_id = d.nextgen_document_id
                WHERE d.ta_analysis_id = ? AND a.workspace_id = ?
                """, term, term, analysisId, workspaceId)
                .map(r -> r.get(0, Integer.class))
                .orElse(0);
    }

    /**
     * The hits of every term of the analysis in the analysis's documents, as a hit_details JSON
     * array per term id: documentId, paragraphId, paragraphIndex, positionInParagraph (0-based)
     * and the text searched for.
     */
    public Map<Integer, JSONB> createOpportunityHitsForTerms(Integer analysisId, Integer workspaceId) {
        Map<Integer, JSONB> hits = new LinkedHashMap<>();
        dslContext.fetch("""
                SELECT t.id,
                       COALESCE(jsonb_agg(jsonb_build_object(
                                   'documentId', p.nextgen_document_id,
                                   'paragraphId', p.id,
                                   'paragraphIndex', p.index,
                                   'positionInParagraph', strpos(lower(p.stats->>'text'), lower(t.term)) - 1,
                                   'searchedText', t.term)
                                ORDER BY p.nextgen_document_id, p.index)
                                FILTER (WHERE p.id IS NOT NULL), '[]'::jsonb)
                FROM ta_extracted_terms t
                JOIN ta_analyses a ON a.id = t.ta_analyses_id
                LEFT JOIN ta_analysis_documents d ON d.ta_analysis_id = t.ta_analyses_id
                LEFT JOIN nextgen_document_paragraph p ON p.nextgen_document_id = d.nextgen_document_id
                     AND strpos(lower(p.stats->>'text'), lower(t.term)) > 0
                WHERE t.ta_analyses_id = ? AND a.workspace_id = ?
                GROUP BY t.id
                ORDER BY t.id
                """, analysisId, workspaceId)
                .forEach(r -> hits.put(r.get(0, Integer.class), JSONB.valueOf(r.get(1, String.class))));
        return hits;
    }

    /**
     * Replaces the analysis's contract hits: one row per term and contract paragraph containing
     * it, over the documents of the contracts snapshot. Returns how many hits were created.
     */
    public Integer createContractHitsFromAnalysis(Integer analysisId) {
        dslContext.execute("DELETE FROM ta_contract_hits WHERE ta_analyses_id = ?", analysisId);
        return dslContext.execute("""
                INSERT INTO ta_contract_hits (ta_analyses_id, ta_extracted_term_id, contract_document_id,
                                              contract_paragraph_id, paragraph_index, position_in_paragraph,
                                              searched_text, hit_source)
                SELECT t.ta_analyses_id, t.id, p.nextgen_document_id, p.id, p.index,
                       strpos(lower(p.stats->>'text'), lower(t.term)) - 1, t.term, 'ORIGINAL'
                FROM ta_extracted_terms t
                JOIN ta_analyses a ON a.id = t.ta_analyses_id
                JOIN LATERAL (
                    SELECT DISTINCT (doc->>'documentId')::integer AS document_id
                    FROM jsonb_array_elements(a.contracts) AS contract,
                         jsonb_array_elements(contract->'documents') AS doc
                ) cd ON true
                JOIN nextgen_document_paragraph p ON p.nextgen_document_id = cd.document_id
                WHERE t.ta_analyses_id = ?
                  AND strpos(lower(p.stats->>'text'), lower(t.term)) > 0
                """, analysisId);
    }

    /** The opportunity row with this id, whatever its workspace. */
    public Optional<Opportunity> findOpportunityById(Integer opportunityId) {
        return dslContext.selectFrom(OPPORTUNITY).where(OPPORTUNITY.ID.eq(opportunityId))
                .fetchOptionalInto(Opportunity.class);
    }

    /** The opportunity of the workspace with its documents; empty when it is not in the workspace. */
    public List<TaOpportunityDto> findOpportunityById(Integer opportunityId, Integer workspaceId) {
        return dslContext.select(OPPORTUNITY.ID, OPPORTUNITY.TITLE).from(OPPORTUNITY)
                .where(OPPORTUNITY.ID.eq(opportunityId)).and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .fetch(r -> TaOpportunityDto.builder()
                        .opportunityId(r.value1())
                        .opportunityName(r.value2())
                        .documents(dslContext.select(NEXTGEN_DOCUMENT.ID, NEXTGEN_DOCUMENT.NAME)
                                .from(OPPORTUNITY_DOCS)
                                .join(NEXTGEN_DOCUMENT).on(NEXTGEN_DOCUMENT.ID.eq(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID))
                                .where(OPPORTUNITY_DOCS.OPPORTUNITY_ID.eq(r.value1()))
                                .orderBy(NEXTGEN_DOCUMENT.ID)
                                .fetch(d -> new TaOpportunityDocumentDto(d.value1(), d.value2())))
                        .build());
    }
}
