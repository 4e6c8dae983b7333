/*
 * Picks the contract service for a contract type; US government contracts are the only type.
 */
package com.calvitra.nextgen.factory;

import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.service.ContractDetailsSamGovService;
import com.calvitra.nextgen.service.ContractService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class NextGenContractServiceFactory {

    private final ContractDetailsSamGovService contractDetailsSamGovService;

    public ContractService getNextGenContractService(EntityTypes type) {
        if (type == EntityTypes.US_GOV_CON) {
            return contractDetailsSamGovService;
        }
        throw new IllegalArgumentException("No contract service for " + type);
    }
}
