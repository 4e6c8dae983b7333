/*
 * Response body of the proposal delete check: user created docs, local document count, shred
 * count, amendment report count.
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
public class ProposalDeleteCheckResponse {
    private Integer userCreatedDocs;
    private Integer localDocumentCount;
    private Integer shredCount;
    private Integer amendmentReportCount;
}
