package com.calvitra.technicalalignment;

import static com.calvitra.documentstore.db.Tables.CONTRACT;
import static com.calvitra.documentstore.db.Tables.CONTRACT_DOCS;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_PARAGRAPH;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DOCS;
import static com.calvitra.documentstore.db.Tables.TA_ANALYSIS_STATUS;
import static com.calvitra.documentstore.db.Tables.TA_CONTRACT_HITS;
import static com.calvitra.documentstore.db.Tables.TA_EXTRACTED_TERMS;
import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.activitylog.enums.ActivitySourceType;
import com.calvitra.documentstore.db.tables.records.TaExtractedTermsRecord;
import com.calvitra.technicalalignment.dto.StartAnalysisRequestDto;
import com.calvitra.technicalalignment.service.AnalysisOrchestrationService;

import java.util.List;
import java.util.Locale;

import org.jooq.JSONB;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J119: an analysis started as its users start it (J118 has no controller, so through the
 * orchestration service) is run by its Quartz job to COMPLETED, with the terms, counts and hits
 * of the opportunity and contract documents stored.
 */
class TechnicalAlignmentJobTest extends AnalysisLlmTest {

    private static final String TEXT = "The contractor shall integrate phased array radar with Kubernetes clusters. "
            + "Kubernetes operators monitor the radar.";

    @Autowired
    AnalysisOrchestrationService orchestration;

    @Test
    void runsAnAnalysisToItsEnd() throws Exception {
        int workspaceId = createWorkspace();
        String admin = createUser(workspaceId, List.of("user"), List.of("system_admin"));
        int opportunityId = dsl.insertInto(OPPORTUNITY).set(OPPORTUNITY.WORKSPACE_ID, workspaceId).set(OPPORTUNITY.TITLE, "Radar upgrade")
                .returning(OPPORTUNITY.ID).fetchOne(OPPORTUNITY.ID);
        dsl.insertInto(OPPORTUNITY_DOCS).set(OPPORTUNITY_DOCS.OPPORTUNITY_ID, opportunityId)
                .set(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID, document(workspaceId, "Requirements")).execute();
        int contractId = dsl.insertInto(CONTRACT).set(CONTRACT.WORKSPACE_ID, workspaceId).set(CONTRACT.NAME, "Past radar work")
                .returning(CONTRACT.ID).fetchOne(CONTRACT.ID);
        int contractDocumentId = document(workspaceId, "Past performance");
        dsl.insertInto(CONTRACT_DOCS).set(CONTRACT_DOCS.CONTRACT_ID, contractId).set(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID, contractDocumentId).execute();
        routeAnalysisToTheProvider(login(admin, PASSWORD));
        StartAnalysisRequestDto request = new StartAnalysisRequestDto();
        request.setOwnerType("opportunity");
        request.setOwnerId(opportunityId);
        request.setWorkspaceId(workspaceId);
        request.setUsername(admin);
        request.setName("Radar fit");
        request.setContractIds(new Integer[] {contractId});
        request.setRequestSource(ActivitySourceType.WEB_APP);
        int analysisId = orchestration.startAnalysis(request).getId();

        String state = "";
        for (int i = 0; i < 300 && !state.matches("COMPLETED|FAILED|CANCELLED"); i++) {
            Thread.sleep(200);
            state = dsl.select(TA_ANALYSIS_STATUS.PROCESSING_STATUS).from(TA_ANALYSIS_STATUS)
                    .where(TA_ANALYSIS_STATUS.TA_ANALYSES_ID.eq(analysisId)).fetchOne().value1();
        }
        assertThat(state).isEqualTo("COMPLETED");
        List<TaExtractedTermsRecord> terms = dsl.selectFrom(TA_EXTRACTED_TERMS).where(TA_EXTRACTED_TERMS.TA_ANALYSES_ID.eq(analysisId)).fetch();
        assertThat(terms).isNotEmpty().allSatisfy(term -> {
            assertThat(TEXT.toLowerCase(Locale.ROOT)).contains(term.getTerm().toLowerCase(Locale.ROOT));
            assertThat(term.getFrequencyCount()).isEqualTo(occurrences(term.getTerm()));
            assertThat(term.getHitDetails().data()).contains("\"searchedText\": \"" + term.getTerm() + "\"");
        });
        assertThat(dsl.fetchCount(TA_CONTRACT_HITS, TA_CONTRACT_HITS.TA_ANALYSES_ID.eq(analysisId)
                .and(TA_CONTRACT_HITS.CONTRACT_DOCUMENT_ID.eq(contractDocumentId)))).isGreaterThanOrEqualTo(terms.size());
    }

    private int document(int workspaceId, String name) {
        int documentId = dsl.insertInto(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, name).set(NEXTGEN_DOCUMENT.WORKSPACE_ID, workspaceId)
                .returning(NEXTGEN_DOCUMENT.ID).fetchOne(NEXTGEN_DOCUMENT.ID);
        dsl.insertInto(NEXTGEN_DOCUMENT_PARAGRAPH).set(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID, documentId).set(NEXTGEN_DOCUMENT_PARAGRAPH.INDEX, 0)
                .set(NEXTGEN_DOCUMENT_PARAGRAPH.STATS, JSONB.valueOf("{\"text\":\"" + TEXT + "\"}")).execute();
        return documentId;
    }

    private static int occurrences(String term) {
        String text = TEXT.toLowerCase(Locale.ROOT);
        return (text.length() - text.replace(term.toLowerCase(Locale.ROOT), "").length()) / term.length();
    }
}
