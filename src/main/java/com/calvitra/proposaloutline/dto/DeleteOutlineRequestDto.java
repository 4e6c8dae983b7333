/*
 * Optional body of an outline delete: whether the documents linked to its sections are deleted too (otherwise they are kept and unlinked).
 */
package com.calvitra.proposaloutline.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeleteOutlineRequestDto {

    private boolean deleteLinkedDocuments;
}
