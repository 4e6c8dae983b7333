/*
 * The eBuy search scoring used by the application: scores a request when a workspace receives it
 * and rescores all of a workspace's requests after its eBuy profile is saved, in batches. A
 * workspace without an eBuy profile gets no scores. Scoring a new request never fails the ingest:
 * a database error is logged.
 */
package com.calvitra.nextgen.service;

import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchEbuy;
import com.calvitra.documentstore.db.tables.records.OpportunitySearchBusinessAlignmentEbuyRecord;
import com.calvitra.ebuy.repository.OpportunitySearchEbuyRepository;
import com.calvitra.nextgen.dto.EbuyOrganisation;
import com.calvitra.nextgen.repository.EbuyOpportunitySearchBusinessAlignmentRepository;
import com.calvitra.nextgen.repository.EbuyOrganisationRepository;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Uses the repositories, BATCH_SIZE, insertScore and buildRecord provided by the abstract base,
 * and adds its own lookup of the stored search request.
 */
@Slf4j
@Service
public class EbuyWorkspaceOpportunitySearchBusinessAlignmentService
        extends AbstractEbuyOpportunitySearchBusinessAlignmentService {

    /**
     * Reads a single eBuy search request by its request id; the score and profile repositories are
     * the ones held by the base class.
     */
    private final OpportunitySearchEbuyRepository opportunitySearchEbuyRepository;

    public EbuyWorkspaceOpportunitySearchBusinessAlignmentService(
            EbuyOpportunitySearchBusinessAlignmentRepository ebuyOpportunitySearchBusinessAlignmentRepository,
            BusinessAlignmentService businessAlignmentService,
            EbuyOrganisationRepository ebuyOrganisationRepository,
            OpportunitySearchEbuyRepository opportunitySearchEbuyRepository) {
        super(ebuyOpportunitySearchBusinessAlignmentRepository, businessAlignmentService, ebuyOrganisationRepository);
        this.opportunitySearchEbuyRepository = opportunitySearchEbuyRepository;
    }

    @Override
    public void calculateForNewRecord(String requestId, Integer workspaceId) {
        // Missing ids make the call a silent no-op, because ingest code calls this for every
        // request it receives.
        if (requestId == null || workspaceId == null) {
            return;
        }
        EbuyOrganisation profile = ebuyOrganisationRepository.findByWorkspace(workspaceId);
        if (profile == null) {
            return;
        }
        // A request id with no stored search row also ends the call without scoring.
        Optional<OpportunitySearchEbuy> search = opportunitySearchEbuyRepository.findByRequestId(requestId);
        if (search.isEmpty()) {
            return;
        }
        try {
            // Deleting first means that scoring the same request again replaces its score instead
            // of adding a second one.
            ebuyOpportunitySearchBusinessAlignmentRepository.deleteForRequest(workspaceId, requestId);
            insertScore(profile, workspaceId, search.get());
        } catch (SQLException e) {
            log.error("Could not score eBuy request {} for workspace {}", requestId, workspaceId, e);
        }
    }

    /**
     * Spring rolls back only on unchecked exceptions by default; rollbackFor extends that to
     * SQLException, so a failed batch restores the scores deleted at the start.
     */
    @Override
    @Transactional(rollbackFor = SQLException.class)
    public void recalculateBusinessAlignmentScores(EbuyOrganisation profile, int workspaceId) throws SQLException {
        // The old scores are deleted before the profile is checked, so passing a null profile
        // clears the workspace's scores and writes none.
        ebuyOpportunitySearchBusinessAlignmentRepository.deleteForWorkspace(workspaceId);
        if (profile == null) {
            return;
        }
        // Records are written in groups of BATCH_SIZE: N requests give N / BATCH_SIZE full
        // inserts, plus one last insert holding the rest.
        List<OpportunitySearchBusinessAlignmentEbuyRecord> batch = new ArrayList<>(BATCH_SIZE);
        for (OpportunitySearchEbuy search : ebuyOpportunitySearchBusinessAlignmentRepository
                .findSearchItemsForWorkspace(workspaceId)) {
            batch.add(buildRecord(profile, workspaceId, search));
            if (batch.size() == BATCH_SIZE) {
                ebuyOpportunitySearchBusinessAlignmentRepository.insertForWorkspace(batch);
                // A new list is started instead of clearing the one just handed to the repository.
                batch = new ArrayList<>(BATCH_SIZE);
            }
        }
        // This insert of the remainder also runs when the list is empty, for example when there
        // are no requests or their number is an exact multiple of BATCH_SIZE.
        ebuyOpportunitySearchBusinessAlignmentRepository.insertForWorkspace(batch);
    }
}
