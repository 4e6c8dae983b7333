/*
 * Keeps each workspace's record of an eBuy RFQ (opportunity_search_ebuy_workspace): its status
 * there and when it last changed.
 */
package com.calvitra.ebuy.service;

import com.calvitra.ebuy.domain.EbuyParsedRequest;
import com.calvitra.ebuy.repository.CloudOpportunitySearchEbuyWorkspaceRepository;
import com.calvitra.ebuy.repository.OpportunitySearchEbuyRepository;
import com.calvitra.nextgen.service.EbuyOpportunitySearchBusinessAlignmentService;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class EbuyWorkspaceOpportunityService extends AbstractEbuyOpportunityService {

    private final CloudOpportunitySearchEbuyWorkspaceRepository workspaceRepository;

    public EbuyWorkspaceOpportunityService(OpportunitySearchEbuyRepository opportunitySearchEbuyRepository,
            EbuyOpportunitySearchBusinessAlignmentService ebuyOpportunitySearchBusinessAlignmentService,
            CloudOpportunitySearchEbuyWorkspaceRepository workspaceRepository) {
        super(opportunitySearchEbuyRepository, ebuyOpportunitySearchBusinessAlignmentService);
        this.workspaceRepository = workspaceRepository;
    }

    @Override
    protected void upsertWorkspaceRecord(EbuyParsedRequest request) {
        workspaceRepository.upsert(request.getRequestId(), request.getWorkspaceId(), request.getStatus(),
                OffsetDateTime.now());
    }

    @Override
    protected Optional<String> findCurrentStatus(EbuyParsedRequest request) {
        return workspaceRepository.findStatusByRequestIdAndWorkspaceId(request.getRequestId(), request.getWorkspaceId());
    }

    @Override
    protected void insertWorkspaceRecord(EbuyParsedRequest request) {
        workspaceRepository.insert(request.getRequestId(), request.getWorkspaceId(), request.getStatus());
    }
}
