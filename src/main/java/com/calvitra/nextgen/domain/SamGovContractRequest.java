/*
 * SKELETON
 */
package com.calvitra.nextgen.domain;

import java.time.LocalDateTime;

import java.time.LocalDateTime;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SamGovContractRequest {
    private Integer id;
    private String contractName;
    private LocalDateTime contractStartDate;
    private LocalDateTime contractEndDate;
}
