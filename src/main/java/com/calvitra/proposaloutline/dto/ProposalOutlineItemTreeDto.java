/*
 * One node of an outline's item tree: the item with its position, status, linked document, assignees and child items.
 */
package com.calvitra.proposaloutline.dto;

import com.calvitra.nextgen.assignee.dto.AssigneeDTO;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProposalOutlineItemTreeDto {
    private Integer id;
    private Integer parentId;
    private String title;
    private Integer level;
    private Integer orderIndex;
    private String sectionStatus;
    private Integer nextgenDocumentId;
    private String nextgenFileName;
    @Builder.Default
    private List<AssigneeDTO> assignees = new ArrayList<>();
    @Builder.Default
    private List<ProposalOutlineItemTreeDto> children = new ArrayList<>();
}
