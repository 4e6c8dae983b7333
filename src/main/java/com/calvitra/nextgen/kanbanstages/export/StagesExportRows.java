/*
 * Flattens an ordered list of stages into six-cell rows that the workbook writer feeds to a sheet,
 * numbering stages and questions from 1 in list order.
 */
package com.calvitra.nextgen.kanbanstages.export;

import com.calvitra.nextgen.enums.QuestionType;
import com.calvitra.nextgen.kanbanstages.dto.StageDTO;
import com.calvitra.nextgen.kanbanstages.dto.StageQuestion;
import com.calvitra.nextgen.kanbanstages.sheet.StagesSheetLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Turns stages into sheet rows: a stage carrying no questions becomes one bare row (Order + Stage);
 * a stage with questions becomes one row per question, and the stage columns repeat on every question row.
 * A multiple-choice question's options are joined into the cell as a newline-separated string;
 * other question types leave it blank.
 */
public final class StagesExportRows {

    /** Line breaks (with surrounding whitespace) inside an option's own text. */
    private static final Pattern LINE_BREAKS = Pattern.compile("\\s*[\\r\\n]+\\s*");

    private StagesExportRows() {}

    /**
     * Stage numbers come from list position, not from any stored order: for stages [A, B], where A
     * has two questions and B none, the rows are (1, A, 1, …), (1, A, 2, …) and (2, B, null, null,
     * null, null).
     */
    public static List<List<Object>> from(List<? extends StageDTO> stages) {
        List<List<Object>> rows = new ArrayList<>();
        int stageOrder = 0;
        for (StageDTO stage : stages) {
            appendStageRows(rows, ++stageOrder, stage);
        }
        return rows;
    }

    private static void appendStageRows(List<List<Object>> rows, int stageOrder, StageDTO stage) {
        List<StageQuestion> questions = stage.getQuestions();
        if (questions == null || questions.isEmpty()) {
            // List.of would reject the null cells, so Arrays.asList keeps them, and the four nulls
            // keep a bare row six cells wide like a question row.
            rows.add(Arrays.asList(stageOrder, stage.getName(), null, null, null, null));
            return;
        }
        int questionOrder = 0;
        for (StageQuestion question : questions) {
            rows.add(Arrays.asList(stageOrder, stage.getName(), ++questionOrder,
                    StagesSheetLayout.typeLabel(question.getType()), question.getText(), choices(question)));
        }
    }

    private static String choices(StageQuestion question) {
        List<String> options = question.getOptions();
        // The cell is null for every type other than multiple choice, even when options exist, and
        // for multiple choice with no options. Options ["Yes", "No\n maybe"] become the cell
        // "Yes\nNo maybe".
        if (question.getType() != QuestionType.MULTIPLE_CHOICE || options == null || options.isEmpty()) {
            return null;
        }
        // Options are newline-separated in the cell, so line breaks inside an option collapse to a space.
        return options.stream().map(option -> LINE_BREAKS.matcher(option).replaceAll(" ")).collect(Collectors.joining("\n"));
    }
}
