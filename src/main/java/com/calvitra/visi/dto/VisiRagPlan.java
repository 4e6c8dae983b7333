package com.calvitra.visi.dto;

import java.util.List;

/**
 * The RAG planner's decomposition of a request into retrieval sub-questions.
 *
 * @param strategy     short name of the approach
 * @param rationale    why the request was split this way
 * @param subQuestions the sub-questions, dispatched in parallel
 */
public record VisiRagPlan(String strategy, String rationale, List<PlannedSubQuestion> subQuestions) {

    public boolean hasSubQuestions() {
        return subQuestions != null && !subQuestions.isEmpty();
    }
}
