/*
 * Body of a US government contract create or update: name, contract number, customer, type, the
 * ISO start and end dates, and the categories to link.
 */
package com.calvitra.nextgen.domain;

import com.calvitra.settings.dto.ContractCategory;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class SamGovContractRequest extends ContractRequest {
    private String contractName;
    private String contractId;
    private String customer;
    private String type;
    private String contractStartDate;
    private String contractEndDate;
    private List<ContractCategory> contractCategories;
}
