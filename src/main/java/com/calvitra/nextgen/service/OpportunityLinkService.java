/*
 * Links a processed nextgen document to the opportunity it was uploaded for. The opportunity must
 * belong to the workspace; when it does not, no link is made and an error is logged, so the
 * document pipeline that calls this sees no exception.
 */
package com.calvitra.nextgen.service;

import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.nextgen.repository.OpportunityDocsRepository;
import com.calvitra.nextgen.repository.OpportunityRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class OpportunityLinkService {

    private final OpportunityRepository opportunityRepository;
    private final OpportunityDocsRepository opportunityDocsRepository;

    public void handleLinkToOpportunity(Integer opportunityId, Integer workspaceId, NextgenDocument nextgenDocument) {
        OpportunityDTO opportunity = opportunityId == null || workspaceId == null ? null
                : opportunityRepository.findByIdIncludingArchived(workspaceId, opportunityId);
        if (opportunity == null) {
            log.error("No opportunity found for opportunityId: {} and workspaceId: {}", opportunityId, workspaceId);
            return;
        }
        opportunityDocsRepository.createOpportunityDocumentLink(opportunity.getId(), nextgenDocument.getId());
    }
}
