/*
 * Checks a gated card move on the server. Moving back, or crossing only gates without questions,
 * needs nothing. Moving forward across questions needs every question answered (a yes/no answer
 * for yes/no questions, one of the options for multiple choice, any text for free text); on a soft
 * gate the questions may instead be skipped, on a hard gate they may not. Answers to questions the
 * crossed gates do not have mean the gate changed since the board was loaded.
 */
package com.calvitra.nextgen.kanban.service;

import com.calvitra.nextgen.dto.GateSubmission;
import com.calvitra.nextgen.enums.GateMode;
import com.calvitra.nextgen.enums.GateOutcome;
import com.calvitra.nextgen.enums.MoveDirection;
import com.calvitra.nextgen.enums.QuestionType;
import com.calvitra.nextgen.kanban.dto.CrossedGate;
import com.calvitra.nextgen.kanban.exception.GateConfigConflictException;
import com.calvitra.nextgen.kanban.exception.GateValidationException;
import com.calvitra.nextgen.kanbanstages.dto.StageQuestion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class GateValidator {

    public void validate(GateMode mode, MoveDirection direction, List<CrossedGate> crossed, GateSubmission gate) {
        if (direction == MoveDirection.BACKWARD || crossed == null) {
            return;
        }
        List<StageQuestion> questions = crossed.stream().flatMap(g -> g.questionsOrEmpty().stream()).toList();
        if (questions.isEmpty()) {
            return;
        }
        GateOutcome outcome = gate == null ? null : gate.outcome();
        if (outcome == GateOutcome.SKIPPED) {
            if (mode == GateMode.HARD_GATE) {
                throw new GateValidationException("GATE_SKIP_NOT_ALLOWED",
                        "The gate questions must be answered to move this card forward", ids(questions));
            }
            return;
        }
        if (outcome != GateOutcome.PASSED) {
            throw new GateValidationException("GATE_ANSWERS_REQUIRED",
                    "Answer the gate questions to move this card forward", ids(questions));
        }

        Set<Integer> known = questions.stream().map(StageQuestion::getId).collect(Collectors.toSet());
        Map<Integer, String> answers = new HashMap<>();
        List<Integer> unknown = new ArrayList<>();
        for (GateSubmission.Answer answer : gate.answersOrEmpty()) {
            if (!known.contains(answer.questionId())) {
                unknown.add(answer.questionId());
            } else {
                answers.put(answer.questionId(), answer.answer());
            }
        }
        if (!unknown.isEmpty()) {
            throw new GateConfigConflictException("The stage questions have changed; reload the board", unknown);
        }

        List<Integer> invalid = new ArrayList<>();
        for (StageQuestion question : questions) {
            if (!isValidAnswer(question, answers.get(question.getId()))) {
                invalid.add(question.getId());
            }
        }
        if (!invalid.isEmpty()) {
            throw new GateValidationException("GATE_ANSWERS_INVALID",
                    "Every gate question needs a valid answer", invalid);
        }
    }

    private static boolean isValidAnswer(StageQuestion question, String answer) {
        if (StringUtils.isBlank(answer)) {
            return false;
        }
        QuestionType type = question.getType() == null ? QuestionType.FREE_TEXT : question.getType();
        return switch (type) {
            case YES_NO -> "yes".equalsIgnoreCase(answer.trim()) || "no".equalsIgnoreCase(answer.trim());
            case MULTIPLE_CHOICE -> question.getOptions() != null && question.getOptions().contains(answer);
            case FREE_TEXT -> true;
        };
    }

    private static List<Integer> ids(List<StageQuestion> questions) {
        return questions.stream().map(StageQuestion::getId).toList();
    }
}
