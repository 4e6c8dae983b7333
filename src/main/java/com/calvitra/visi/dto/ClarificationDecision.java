package com.calvitra.visi.dto;

/**
 * Whether to ask the user before answering: with {@code shouldAskTheUser} the block is sent;
 * otherwise the turn proceeds and {@code reason} records why.
 */
public record ClarificationDecision(boolean shouldAskTheUser, ClarificationBlock block, String reason) {

    public static ClarificationDecision proceed(String reason) {
        return new ClarificationDecision(false, null, reason);
    }
}
