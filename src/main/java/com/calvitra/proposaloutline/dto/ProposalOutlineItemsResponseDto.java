/*
 * An outline's items as a tree (top-level items with their children), with the outline they belong to.
 */
package com.calvitra.proposaloutline.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProposalOutlineItemsResponseDto {
    private Integer outlineId;
    private String ownerType;
    private Integer ownerId;
    private List<ProposalOutlineItemTreeDto> items;
}
