/*
 * Turns stored contracts into the response of their contract type; US government contracts are
 * the only type.
 */
package com.calvitra.nextgen.factory;

import com.calvitra.nextgen.domain.ContractResponse;
import com.calvitra.nextgen.domain.SamGovContractResponse;
import com.calvitra.nextgen.dto.ContractDetailsSamGovDTO;
import com.calvitra.nextgen.dto.ContractManagement;
import com.calvitra.nextgen.enums.EntityTypes;

import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

@Component
public class ContractResponseFactory {

    /**
     * Maps the contracts in order with the same type. An empty list returns an empty, unmodifiable
     * list without ever checking the type.
     */
    public List<ContractResponse> createResponses(EntityTypes type, List<ContractManagement> contracts) {
        return contracts.stream().map(contract -> createResponse(type, contract)).toList();
    }

    public ContractResponse createResponse(EntityTypes type, ContractManagement contract) {
        // Any type other than US_GOV_CON throws before a response is built.
        if (type != EntityTypes.US_GOV_CON) {
            throw new IllegalArgumentException("No contract response for " + type);
        }
        SamGovContractResponse response = new SamGovContractResponse();
        if (contract.getContractDTO() != null) {
            // Copies matching readable properties of the contract DTO onto the response by name
            // and compatible type. A null DTO leaves those fields unset.
            BeanUtils.copyProperties(contract.getContractDTO(), response);
        }
        // Only SAM.gov details fill these fields; other or null details leave them as copied.
        // Running after the bean copy lets them overwrite any same-named values.
        if (contract.getContractDetailsDTO() instanceof ContractDetailsSamGovDTO details) {
            response.setCustomer(details.getCustomer());
            response.setType(details.getType());
            response.setStartDate(details.getStartDate());
            response.setEndDate(details.getEndDate());
            response.setCreationDate(details.getCreationDate());
        }
        // Documents and categories are set last, so they win over any values the bean copy put
        // there.
        response.setDocuments(contract.getDocuments());
        response.setContractCategories(contract.getContractCategories());
        return response;
    }
}
