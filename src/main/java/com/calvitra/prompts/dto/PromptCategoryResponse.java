/*
 * Mutable response shape for one prompt category, with Lombok generating accessors,
 * equals/hashCode and both constructors; the sharing fields describe owner, date and recipients,
 * and displayContexts lists where it is shown.
 */
package com.calvitra.prompts.dto;

import com.calvitra.common.dto.WorkspaceUserWithId;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PromptCategoryResponse {

    private Integer id;
    private String title;
    private List<PromptResponse> prompts;
    private Boolean isShared;
    private String owner;
    private String sharedOn;
    private List<WorkspaceUserWithId> sharedWith;
    private Boolean isSharedWithAll;
    private List<DisplayContext> displayContexts;

}
