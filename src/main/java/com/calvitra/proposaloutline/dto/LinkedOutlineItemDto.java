/*
 * An outline item linked to a document: its id, title, level, position and parent.
 */
package com.calvitra.proposaloutline.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LinkedOutlineItemDto {
    private Integer id;
    private String title;
    private Integer level;
    private Integer orderIndex;
    private Integer parentId;
}
