/*
 * Pairs a StorageOutcome with whatever the client can be told: the owning conversation id, a turn
 * sequence and a created flag. The factories fix which fields each outcome may carry.
 */
package com.calvitra.visi.writer.service;

/**
 * What to tell the client about a best-effort completion tag. {@code conversationId} is the
 * row that owns the tagged turn, when known.
 */
public record CompletionResult(StorageOutcome outcome, Integer conversationId, Integer turnSeq, boolean created) {
    /**
     * Only a saved result has a turn sequence and a created flag that can be true.
     */
    public static CompletionResult saved(int conversationId, int turnSeq, boolean created) {
        return new CompletionResult(StorageOutcome.SAVED, conversationId, turnSeq, created);
    }

    /**
     * The conversation id is boxed and may be null when the owning row was never learned.
     */
    public static CompletionResult failed(Integer knownConversationId) {
        return new CompletionResult(StorageOutcome.FAILED, knownConversationId, null, false);
    }

    public static CompletionResult unknown(Integer knownConversationId) {
        return new CompletionResult(StorageOutcome.UNKNOWN, knownConversationId, null, false);
    }

    public static CompletionResult superseded(int conversationId) {
        return new CompletionResult(StorageOutcome.SUPERSEDED, conversationId, null, false);
    }

    /**
     * No conversation id at all, unlike the other non-saved outcomes.
     */
    public static CompletionResult unavailable() {
        return new CompletionResult(StorageOutcome.UNAVAILABLE, null, null, false);
    }
}
