/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

import java.time.LocalDate;

import java.time.LocalDate;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ContractDetailsSamGovDTO {
    private Integer id;
    private Integer contractId;
    private String customer;
    private String type;
    private LocalDate startDate;
    private LocalDate endDate;
    private LocalDate creationDate;
    private String createdBy;
}
