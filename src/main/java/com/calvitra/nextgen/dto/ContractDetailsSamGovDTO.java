/*
 * The details row of a US government contract (CONTRACT_DETAILS_SAM_GOV): customer, type, dates
 * and who created it.
 */
package com.calvitra.nextgen.dto;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContractDetailsSamGovDTO {
    private Integer id;
    private Integer contractId;
    private Integer workspaceId;
    private String customer;
    private String type;
    private LocalDate startDate;
    private LocalDate endDate;
    private LocalDate creationDate;
    private String createdBy;
}
