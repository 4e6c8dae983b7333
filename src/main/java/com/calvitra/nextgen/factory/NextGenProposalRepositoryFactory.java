/*
 * Picks the repository of a proposal's copied details from its opportunity's type and source,
 * the same way the opportunity details are chosen.
 */
package com.calvitra.nextgen.factory;

import com.calvitra.nextgen.enums.EntityRoute;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.repository.ProposalDetailsEbuyRepository;
import com.calvitra.nextgen.repository.ProposalDetailsManualRepository;
import com.calvitra.nextgen.repository.ProposalDetailsOcdsRepository;
import com.calvitra.nextgen.repository.ProposalDetailsRepository;
import com.calvitra.nextgen.repository.ProposalDetailsSamGovRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Spring bean holding one shared repository per route; each call returns one of these four
 * injected instances and creates nothing new.
 */
@Component
@RequiredArgsConstructor
public class NextGenProposalRepositoryFactory {

    private final ProposalDetailsSamGovRepository samGovRepository;
    private final ProposalDetailsEbuyRepository ebuyRepository;
    private final ProposalDetailsOcdsRepository ocdsRepository;
    private final ProposalDetailsManualRepository manualRepository;

    /**
     * EntityRoute.resolve turns the type and source pair into one route, and the switch maps that
     * route to a repository. The switch expression has no default branch, so a route added to
     * EntityRoute without a case here stops this class compiling.
     */
    public ProposalDetailsRepository getNextGenEntityRepository(EntityTypes type, EntitySource source) {
        return switch (EntityRoute.resolve(type, source)) {
            case SAM_GOV -> samGovRepository;
            case EBUY -> ebuyRepository;
            case OCDS -> ocdsRepository;
            case MANUAL -> manualRepository;
        };
    }
}
