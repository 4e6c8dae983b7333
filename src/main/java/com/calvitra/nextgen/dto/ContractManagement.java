/*
 * A contract together with its details (SAM.gov details for US government contracts), its
 * documents and its categories.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.settings.dto.ContractCategory;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContractManagement {
    private ContractDTO contractDTO;
    private Object contractDetailsDTO;
    private List<NextgenDocument> documents;
    private List<ContractCategory> contractCategories;
}
