/*
 * SKELETON
 */
package com.calvitra.nextgen.domain;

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
public class SamGovContractResponse {
    private String AssigneeDTO;
    private List<AssigneeDTO> assignees;
    private Integer id;
}
