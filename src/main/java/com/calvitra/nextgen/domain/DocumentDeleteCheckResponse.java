/*
 * Response body of the document delete check: has shredding.
 */
package com.calvitra.nextgen.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentDeleteCheckResponse {
    private Boolean hasShredding;
}
