/*
 * A gate planner's verdict: whether to ask the user before going on, the question block to show
 * when asking, and why.
 */
package com.calvitra.proposaloutline.dto;

public record ClarificationDecision(boolean shouldAsk, OutlineClarificationBlock block, String reason) {

    /** Carry on without asking, for the given reason. */
    public static ClarificationDecision proceed(String reason) {
        return new ClarificationDecision(false, null, reason);
    }
}
