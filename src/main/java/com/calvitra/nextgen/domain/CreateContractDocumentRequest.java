/*
 * Request body of the create contract document: contract id, title, html, source.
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
public class CreateContractDocumentRequest {
    private Integer contractId;
    private String title;
    private String html;
    private String source;
}
