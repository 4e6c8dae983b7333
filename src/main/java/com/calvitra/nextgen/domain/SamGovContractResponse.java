/*
 * A US government contract with its customer, type, dates and owners.
 */
package com.calvitra.nextgen.domain;

import com.calvitra.nextgen.assignee.dto.AssigneeDTO;

import java.time.LocalDate;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Equality and hash codes include the ContractResponse fields as well as these. The three dates
 * are whole days with no time or zone.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class SamGovContractResponse extends ContractResponse {
    private String customer;
    private String type;
    private LocalDate startDate;
    private LocalDate endDate;
    private LocalDate creationDate;
    private List<AssigneeDTO> assignees;
}
