/*
 * Builder-made bean that groups one workspace's owned collections with its member candidates, with
 * getters and setters but no no-args constructor.
 */
package com.calvitra.collection.dto;

import com.calvitra.nextgen.assignee.dto.WorkspaceMemberDTO;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Collection ownership within one workspace: the workspace's {@code workspaceId} and
 * {@code workspaceName}, the owned {@code collections}, the {@code privateCollectionCount}, and
 * the {@code candidates} ({@link WorkspaceMemberDTO} members) a collection can be assigned to.
 */
@Data
@Builder
public class WorkspaceCollectionOwnership {
    private int workspaceId;
    private String workspaceName;
    private List<OwnedCollection> collections;
    /**
     * A separate int set through the builder; nothing here ties it to the collections list.
     */
    private int privateCollectionCount;
    private List<WorkspaceMemberDTO> candidates;
}
