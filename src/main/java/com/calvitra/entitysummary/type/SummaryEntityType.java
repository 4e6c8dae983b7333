/*
 * Maps each path segment used for entity summaries to its EntityTypeEnum and the document type
 * groups it covers. Lookups go from segment text to constant, and Lombok generates the constructor
 * and the getters for the three fields.
 */
package com.calvitra.entitysummary.type;

import com.calvitra.nextgen.domain.enums.DocumentTypeEnum;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public enum SummaryEntityType {
    OPPORTUNITY("opportunity", EntityTypeEnum.OPPORTUNITY, List.of(DocumentTypeEnum.RESEARCH)),
    PROPOSAL("proposal", EntityTypeEnum.PROPOSAL, List.of(DocumentTypeEnum.PROPOSAL_WRITING)),
    CONTRACT("contract", EntityTypeEnum.CONTRACT, List.of(DocumentTypeEnum.RESEARCH)),
    MISC_ANALYSIS("misc-analysis", EntityTypeEnum.MISC_ANALYSIS, List.of(DocumentTypeEnum.RESEARCH, DocumentTypeEnum.PROPOSAL_WRITING));

    private final String pathSegment;
    private final EntityTypeEnum entityTypeEnum;
    private final List<DocumentTypeEnum> documentGroups;

    /**
     * Matches the segment case-sensitively against every constant, so "Contract" or a null
     * argument finds nothing and throws IllegalArgumentException instead of returning null.
     */
    public static SummaryEntityType fromPathSegment(String pathSegment) {
        return Arrays.stream(SummaryEntityType.values())
                .filter(type -> type.pathSegment.equals(pathSegment))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Invalid entity summary type: " + pathSegment));
    }
}
