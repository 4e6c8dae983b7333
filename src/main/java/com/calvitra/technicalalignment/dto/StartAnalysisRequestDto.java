/*
 * Everything needed to start an analysis: owner, workspace, user, name, contracts, selected documents, the SSE operation to report to and where the request came from.
 */
package com.calvitra.technicalalignment.dto;

import com.calvitra.activitylog.enums.ActivitySourceType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StartAnalysisRequestDto {
    private String ownerType;
    private Integer ownerId;
    private Integer workspaceId;
    private String username;
    private String name;
    private Integer[] contractIds;
    private Integer[] documentIds;
    private String operationId;
    private ActivitySourceType requestSource;
}
