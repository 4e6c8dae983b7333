/*
 * Routes an existence check for amendment report ids to the repository that belongs to the owner
 * type, so callers can drop report ids that no longer exist. Each supported owner type has its own
 * amendment repository. The switch picks one and passes the workspace id and ids through
 * unchanged.
 */
package com.calvitra.visi.everywhere.service;

import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisAmendmentRepository;
import com.calvitra.nextgen.repository.amendment.ContractAmendmentRepository;
import com.calvitra.nextgen.repository.amendment.OpportunityAmendmentRepository;
import com.calvitra.nextgen.repository.amendment.ProposalAmendmentRepository;

import java.util.Collection;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Looks up which amendment reports still exist, through the owner type's amendment report
 * repository.
 */
@Component
@RequiredArgsConstructor
public class VisiCompareReportLookup {

    /**
     * One amendment report repository per supported owner type; each answers only for reports of
     * its own type.
     */
    private final ProposalAmendmentRepository proposalRepository;
    private final MiscAnalysisAmendmentRepository miscAnalysisRepository;
    private final OpportunityAmendmentRepository opportunityRepository;
    private final ContractAmendmentRepository contractRepository;

    /** The subset of {@code reportIds} that exist as amendment reports of the given owner type
     * in the workspace; any other owner type gives an empty set. */
    public Set<Integer> existingIds(int workspaceId, EntityTypeEnum ownerType, Collection<Integer> reportIds) {
        // A null ownerType makes this switch throw a NullPointerException. Any owner type other
        // than the four listed gets an immutable empty set without a query, so every id it was
        // given counts as nonexistent.
        return switch (ownerType) {
            case PROPOSAL -> proposalRepository.fetchExistingAmendmentReportIds(workspaceId, reportIds);
            case MISC_ANALYSIS -> miscAnalysisRepository.fetchExistingAmendmentReportIds(workspaceId, reportIds);
            case OPPORTUNITY -> opportunityRepository.fetchExistingAmendmentReportIds(workspaceId, reportIds);
            case CONTRACT -> contractRepository.fetchExistingAmendmentReportIds(workspaceId, reportIds);
            default -> Set.of();
        };
    }
}
