/*
 * Response body of the unlinked document: workspace id, id, created by, created at, nextgen
 * document id, document name.
 */
package com.calvitra.nextgen.dto.unlinked;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UnlinkedDocumentResponse {
    private Integer workspaceId;
    private Integer id;
    private String createdBy;
    private OffsetDateTime createdAt;
    private Integer nextgenDocumentId;
    private String documentName;
}
