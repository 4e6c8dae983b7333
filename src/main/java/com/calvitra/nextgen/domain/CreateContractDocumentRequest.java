/*
 * Body of a new contract document written in the editor: the contract, the title, the HTML and
 * where it comes from (the editor by default).
 */
package com.calvitra.nextgen.domain;

import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;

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
    private DocumentEditorSourceEnum source;
}
