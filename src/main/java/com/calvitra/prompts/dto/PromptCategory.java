/*
 * A prompt category as stored (the prompt_categories columns, mapped by name) and as shown to one
 * user: its type for that user, whether the user may edit it, who owns it and when and with whom
 * it was shared. shares carries the workspace user ids it is shared with (the owner's choice on
 * save).
 */
package com.calvitra.prompts.dto;

import com.calvitra.common.dto.WorkspaceUserWithId;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PromptCategory {
    private Integer id;
    private String name;
    private String description;
    private Integer workspaceId;
    private Boolean workspaceShared;
    private List<PromptResponse> prompts;
    private List<DisplayContext> displayContexts;
    private Integer order;
    private Boolean locked;
    private String updatedBy;
    private LocalDateTime lastUpdated;

    private CategoryType categoryType;
    private Boolean canEdit;
    private String owner;
    private String sharedOn;
    private List<Integer> shares;
    private List<WorkspaceUserWithId> sharedWith;
    private Boolean isSharedWithAll;
}
