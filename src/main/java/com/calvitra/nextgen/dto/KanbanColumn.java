/*
 * One column (stage) of a board with its cards: id, title, position and colour, the gate questions
 * asked when a card leaves it, who last changed those questions and when, and whether it is the
 * terminal column.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.kanbanstages.dto.StageQuestion;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KanbanColumn<T> {
    private Integer id;
    private String title;
    private int position;
    private String color;
    private List<T> items;
    private List<StageQuestion> questions;
    private String questionsUpdatedBy;
    private LocalDateTime questionsUpdatedAt;
    private boolean terminal;
}
