/*
 * Mutable holder for one workflow job: who asked, which workspace and entity, its current and next
 * states, and its result or error text. Equality and hash code cover every field, so changing a
 * job while it sits in a hash set or map key breaks lookup.
 */
package com.calvitra.mcp.dto;

import com.calvitra.mcp.enums.McpClientSource;
import com.calvitra.mcp.enums.McpWorkflowState;
import com.calvitra.mcp.enums.McpWorkflowType;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The builder leaves any field that is not set null, since no defaults are declared.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Builder
public class McpWorkflowJob {

    private Long id;

    private String userId;

    private Integer workspaceId;

    private Integer dictionaryId;

    private Integer documentId;

    private EntityTypeEnum entityType;

    private Integer entityId;

    private String shredName;

    private McpWorkflowState status;

    private McpWorkflowState nextState;

    private McpClientSource source;

    private McpWorkflowType workflowType;

    private Integer reportId;

    private String fileUrl;

    private String message;

    private String errorDescription;
}
