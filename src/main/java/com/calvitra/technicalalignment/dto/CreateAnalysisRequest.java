/*
 * Client request to create a technical-alignment analysis: the owner (type and id), a name and description, and the contracts to align against.
 */
package com.calvitra.technicalalignment.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateAnalysisRequest {
    private String ownerType;
    private Integer ownerId;
    private String name;
    private String description;
    private Integer[] contractIds;
    private Integer[] documentIds;
    private String operationId;
}
