/*
 * Searches the eBuy RFQs the current workspace received, counts matches, and shows one RFQ with
 * its tracking state.
 */
package com.calvitra.ebuy.service;

import static com.calvitra.documentstore.db.tables.OrganisationEbuy.ORGANISATION_EBUY;

import com.calvitra.common.ContextManagerService;
import com.calvitra.ebuy.domain.EbuySearchCriteria;
import com.calvitra.ebuy.domain.EbuySearchRequest;
import com.calvitra.ebuy.domain.OpportunityDetailsEbuyDTO;
import com.calvitra.ebuy.dto.EbuyOpportunitySearch;
import com.calvitra.ebuy.repository.OpportunityDetailsEbuyRepository;
import com.calvitra.ebuy.repository.OpportunitySearchEbuyRepository;
import com.calvitra.nextgen.exception.OpportunityNotFoundException;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Service;

/**
 * Every method takes the workspace from the current request context, so callers cannot pass in
 * another workspace's id.
 */
@Service
@RequiredArgsConstructor
public class EbuyOpportunitySearchService {

    private final OpportunitySearchEbuyRepository opportunitySearchEbuyRepository;
    private final OpportunityDetailsEbuyRepository opportunityDetailsEbuyRepository;
    private final ContextManagerService contextManagerService;
    private final DSLContext dslContext;

    public List<EbuyOpportunitySearch> getAllEbuyOpportunitySearch(EbuySearchRequest request) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // This is true when the workspace has an ORGANISATION_EBUY row. Only search receives this
        // flag; count is called without it.
        boolean profileDefined = dslContext.fetchExists(ORGANISATION_EBUY, ORGANISATION_EBUY.WORKSPACE_ID.eq(workspaceId));
        return opportunitySearchEbuyRepository.search(EbuySearchCriteria.from(request, workspaceId), profileDefined);
    }

    public Integer countAllEbuyOpportunitySearch(EbuySearchRequest request) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Uses the same criteria built by EbuySearchCriteria.from as the search, but without the
        // profile flag.
        return opportunitySearchEbuyRepository.count(EbuySearchCriteria.from(request, workspaceId));
    }

    public OpportunityDetailsEbuyDTO getEbuyOpportunitySearchDetails(String requestId) throws OpportunityNotFoundException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // The lookup is by workspace and request id together, so an RFQ held only by another
        // workspace fails here with OpportunityNotFoundException.
        OpportunityDetailsEbuyDTO details = opportunityDetailsEbuyRepository.findDetailsByWorkspaceIdAndRequestId(workspaceId, requestId)
                .orElseThrow(() -> new OpportunityNotFoundException("eBuy request " + requestId + " not found"));
        // The score comes from a separate query by workspace and request id and is set on the
        // details object before it is returned.
        details.setScore(opportunitySearchEbuyRepository.findScore(workspaceId, requestId));
        return details;
    }
}
