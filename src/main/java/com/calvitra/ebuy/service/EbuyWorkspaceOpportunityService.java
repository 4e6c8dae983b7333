/*
 * Keeps the record of an eBuy RFQ (opportunity_search_ebuy_workspace): its status and when it
 * last changed, per workspace in the cloud, one shared record (no workspace id) on premises.
 */
package com.calvitra.ebuy.service;

import com.calvitra.ebuy.domain.EbuyParsedRequest;
import com.calvitra.ebuy.repository.CloudOpportunitySearchEbuyWorkspaceRepository;
import com.calvitra.ebuy.repository.OnPremOpportunitySearchEbuyWorkspaceRepository;
import com.calvitra.ebuy.repository.OpportunitySearchEbuyRepository;
import com.calvitra.nextgen.service.EbuyOpportunitySearchBusinessAlignmentService;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * Each request is routed by its workspace id: a null id uses the shared repository, keyed by
 * request id alone, and any other id uses the per-workspace repository, keyed by request id and
 * workspace id.
 */
@Service
public class EbuyWorkspaceOpportunityService extends AbstractEbuyOpportunityService {

    /**
     * Holds one record per request id and workspace id pair, so the same request can have a
     * separate status in each workspace.
     */
    private final CloudOpportunitySearchEbuyWorkspaceRepository workspaceRepository;
    /**
     * Holds one record per request id, used only for requests that carry no workspace id.
     */
    private final OnPremOpportunitySearchEbuyWorkspaceRepository sharedRepository;

    public EbuyWorkspaceOpportunityService(OpportunitySearchEbuyRepository opportunitySearchEbuyRepository,
            EbuyOpportunitySearchBusinessAlignmentService ebuyOpportunitySearchBusinessAlignmentService,
            CloudOpportunitySearchEbuyWorkspaceRepository workspaceRepository,
            OnPremOpportunitySearchEbuyWorkspaceRepository sharedRepository) {
        super(opportunitySearchEbuyRepository, ebuyOpportunitySearchBusinessAlignmentService);
        this.workspaceRepository = workspaceRepository;
        this.sharedRepository = sharedRepository;
    }

    @Override
    protected void upsertWorkspaceRecord(EbuyParsedRequest request) {
        // All three overrides apply the same null test, so a request's status is read from the
        // same record it is written to. Changing the rule in only one of them would split reads
        // and writes across the two repositories.
        if (request.getWorkspaceId() == null) {
            // Passes the current time as the change time on every upsert, whereas insert passes
            // none.
            sharedRepository.upsert(request.getRequestId(), request.getStatus(), OffsetDateTime.now());
        } else {
            workspaceRepository.upsert(request.getRequestId(), request.getWorkspaceId(), request.getStatus(),
                    OffsetDateTime.now());
        }
    }

    @Override
    protected Optional<String> findCurrentStatus(EbuyParsedRequest request) {
        // Returns whatever Optional the chosen repository returns; no status is invented when no
        // record exists.
        return request.getWorkspaceId() == null ? sharedRepository.findStatusByRequestId(request.getRequestId())
                : workspaceRepository.findStatusByRequestIdAndWorkspaceId(request.getRequestId(), request.getWorkspaceId());
    }

    @Override
    protected void insertWorkspaceRecord(EbuyParsedRequest request) {
        if (request.getWorkspaceId() == null) {
            sharedRepository.insert(request.getRequestId(), request.getStatus());
        } else {
            workspaceRepository.insert(request.getRequestId(), request.getWorkspaceId(), request.getStatus());
        }
    }
}
