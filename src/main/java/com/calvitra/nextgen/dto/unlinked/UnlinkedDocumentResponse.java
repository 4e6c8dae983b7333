/*
 * SKELETON
 */
package com.calvitra.nextgen.dto.unlinked;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UnlinkedDocumentResponse {
    private Integer id;
}
