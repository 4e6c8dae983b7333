/*
 * Contract counts of a workspace: the total and the count per customer.
 */
package com.calvitra.nextgen.domain;

import java.util.List;

public record ContractSummaryDTO(int total, List<ContractSummaryDTO.CustomerCountDTO> byCustomer) {

    public record CustomerCountDTO(String customer, int count) {
    }
}
