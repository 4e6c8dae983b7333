/*
 * Result of a heading sync: the items renamed, added and removed.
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
public class SyncHeadingsResponseDto {
    private Integer documentId;
    private List<Integer> updatedItemIds;
    private List<Integer> createdItemIds;
    private List<Integer> removedItemIds;
}
