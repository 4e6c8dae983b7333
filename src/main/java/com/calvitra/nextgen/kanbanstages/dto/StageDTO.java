/*
 * One stage (kanban column) of a board as edited on the stages screen: name, colour, position,
 * how many cards it holds, its gate questions, whether it is the final stage, and its edit lock.
 */
package com.calvitra.nextgen.kanbanstages.dto;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StageDTO {
    private Integer id;
    private String name;
    private String color;
    private Integer position;
    private Integer count;
    private List<StageQuestion> questions;
    private Boolean terminal;
    private Boolean locked;
    private String updatedBy;
    private OffsetDateTime lastUpdated;
}
