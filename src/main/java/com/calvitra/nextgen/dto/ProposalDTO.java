/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

import java.time.OffsetDateTime;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProposalDTO {
    private String title;
    private OffsetDateTime archivedAt;
    private String proposalType;
    private Integer opportunityId;
    private String archiveStatusName;
    private String description;
    private Integer id;
    private String startedBy;
}
