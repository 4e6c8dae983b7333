/*
 * Body of an outline document assignment: the proposal outline, the document linked to it and the
 * workspace user to assign.
 */
package com.calvitra.entityassignment.dto;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AssignOutlineDocumentRequest {
    @NotNull
    private Integer proposalOutlineId;
    @NotNull
    private Integer documentId;
    @NotNull
    private Integer userId;
}
