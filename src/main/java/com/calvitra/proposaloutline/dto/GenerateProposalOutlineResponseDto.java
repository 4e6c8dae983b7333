/*
 * Lombok bean, with builder, getters, setters and both constructors, that answers a request to
 * generate a proposal outline: ids, owner, processing status, creation audit fields and a message.
 */
package com.calvitra.proposaloutline.dto;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GenerateProposalOutlineResponseDto {

    private Integer outlineId;
    private String  runId;
    private String  ownerType;
    private Integer ownerId;
    private ProcessingStatus status;
    private OffsetDateTime createdDate;
    private String  createdBy;
    private String  message;
}
