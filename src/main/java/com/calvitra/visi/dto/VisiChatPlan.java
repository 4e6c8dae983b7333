package com.calvitra.visi.dto;

import java.util.List;

/** The chat planner's plan for answering the latest message; field names match its JSON prompt. */
public record VisiChatPlan(
        String intent,
        boolean needsClarification,
        String clarifyingQuestion,
        String strategy,
        List<String> steps) {
}
