/*
 * An outline as returned to clients: its owner, state, failure details, outline data, risks and dictionary, audit fields, and (for staged generation) its source documents, requirements, section links, gate state and extraction-reuse date.
 */
package com.calvitra.proposaloutline.dto;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProposalOutlineResponseDto {
    private Integer id;
    private String ownerType;
    private Integer ownerId;
    private String ownerName;
    private Integer workspaceId;
    private String processingStatus;
    private String errorCode;
    private String errorMessage;
    private String failedStage;
    private FlatOutlineStructureDto outlineData;
    private Map<Integer, Set<String>> sectionMapping;
    private List<RiskAmbiguityDto> risksAndAmbiguities;
    private OutlineDictionaryDto dictionary;
    private String currentRunId;
    private String createdBy;
    private OffsetDateTime createdDate;
    private OffsetDateTime modifiedDate;
    private List<OutlineSourceDocumentDto> outlineDocuments;
    private List<OutlineRequirementDto> requirements;
    private Map<Integer, List<Integer>> sectionRequirementIds;
    private OutlineGateStateDto gateState;
    private OffsetDateTime extractionReusedFrom;
}
