/*
 * Picks the details repository of an opportunity from its type and source: SAM.gov (also for
 * manually entered US government opportunities), eBuy, OCDS or manual.
 */
package com.calvitra.nextgen.factory;

import com.calvitra.ebuy.repository.OpportunityDetailsEbuyRepository;
import com.calvitra.nextgen.enums.EntityRoute;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.repository.OpportunityDetailsManualRepository;
import com.calvitra.nextgen.repository.OpportunityDetailsOcdsRepository;
import com.calvitra.nextgen.repository.OpportunityDetailsRepository;
import com.calvitra.nextgen.repository.OpportunityDetailsSamGovRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Every route that EntityRoute.resolve can return has a repository here, whereas the service
 * factory throws for some routes.
 */
@Component
@RequiredArgsConstructor
public class NextGenOpportunityDetailsRepositoryFactory {

    private final OpportunityDetailsSamGovRepository samGovRepository;
    private final OpportunityDetailsEbuyRepository ebuyRepository;
    private final OpportunityDetailsOcdsRepository ocdsRepository;
    private final OpportunityDetailsManualRepository manualRepository;

    /**
     * For example, type US_GOV_CON with source MANUAL resolves to SAM_GOV and gets
     * samGovRepository. Type SIMPLE with source EBUY resolves to MANUAL and gets manualRepository.
     */
    public OpportunityDetailsRepository getNextGenEntityRepository(EntityTypes type, EntitySource source) {
        // The switch has no default and covers every EntityRoute constant, so a new route fails to
        // compile until a case is added here.
        return switch (EntityRoute.resolve(type, source)) {
            case SAM_GOV -> samGovRepository;
            case EBUY -> ebuyRepository;
            case OCDS -> ocdsRepository;
            case MANUAL -> manualRepository;
        };
    }
}
