package com.calvitra.visi.writer.service;

/**
 * The chat-binding routing decision: either legacy username-keyed history or a Writer binding.
 */
public sealed interface ResolvedChatHistory permits ResolvedChatHistory.Legacy, ResolvedChatHistory.Writer {

    /** Legacy: history keyed by username. */
    record Legacy(String username) implements ResolvedChatHistory {}

    /** Writer: history bound to a Writer conversation. */
    record Writer(WriterBinding binding) implements ResolvedChatHistory {}
}
