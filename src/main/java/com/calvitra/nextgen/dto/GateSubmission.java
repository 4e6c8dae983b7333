/*
 * What the client sends with a gated card move: whether the gate questions were answered or
 * skipped, an optional note for a skip, and the answers keyed by question id.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.enums.GateOutcome;

import java.util.List;

public record GateSubmission(GateOutcome outcome, String skipNote, List<Answer> answers) {

    /** One answer: the question it answers and the answer text (yes/no, the chosen option or free text). */
    public record Answer(Integer questionId, String answer) {
    }

    public List<Answer> answersOrEmpty() {
        return answers == null ? List.of() : answers;
    }
}
