/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

import java.util.List;

import java.util.List;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ContractManagement {
    private String ArrayList;
    private ContractDTO contractDTO;
    private ContractDetailsSamGovDTO contractDetailsDTO;
    private ArrayList<Object> documents;
    private List<ContractCategory> contractCategories;
}
