/*
 * Picks the opportunity service for an opportunity's type and source. Only sources whose
 * opportunities are kept through a service have one: eBuy and UK tenders.
 */
package com.calvitra.nextgen.factory;

import com.calvitra.ebuy.service.OpportunityDetailsEbuyService;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.service.NextGenOpportunityService;
import com.calvitra.nextgen.service.OcdsOpportunityService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class NextGenOpportunityServiceFactory {

    private final OpportunityDetailsEbuyService ebuyService;
    private final OcdsOpportunityService ocdsService;

    /** Lazy, because the services themselves depend on the repository factories. */
    @Autowired
    public NextGenOpportunityServiceFactory(@Lazy OpportunityDetailsEbuyService ebuyService,
                                            @Lazy OcdsOpportunityService ocdsService) {
        this.ebuyService = ebuyService;
        this.ocdsService = ocdsService;
    }

    public NextGenOpportunityService<?> getNextGenEntityService(EntityTypes type, EntitySource source) {
        return switch (com.calvitra.nextgen.enums.EntityRoute.resolve(type, source)) {
            case EBUY -> ebuyService;
            case OCDS -> ocdsService;
            default -> throw new IllegalArgumentException("No opportunity service for " + type + " / " + source);
        };
    }
}
