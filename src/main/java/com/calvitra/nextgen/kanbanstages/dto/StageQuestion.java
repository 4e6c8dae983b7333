/*
 * One question asked when a card leaves a stage (a gate question): its answer type, its text and,
 * for multiple choice, its options, in the order the stage lists them.
 */
package com.calvitra.nextgen.kanbanstages.dto;

import com.calvitra.nextgen.enums.QuestionType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StageQuestion {
    private Integer id;
    private QuestionType type;
    private String text;
    private List<String> options;
    private Integer position;
}
