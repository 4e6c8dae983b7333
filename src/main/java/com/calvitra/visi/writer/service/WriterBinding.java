/*
 * Immutable record of the stored conversation state read while building a turn, with its window
 * made non-null and unmodifiable.
 */
package com.calvitra.visi.writer.service;

import com.calvitra.visi.writer.dto.WriterOwner;
import com.calvitra.visi.writer.dto.WriterSnapshot;

import java.util.List;
import java.util.UUID;

/**
 * A conversation's stored state as seen when assembling a turn.
 *
 * @param identity the submitted chat identity
 * @param window the recent exchange window; copied, and empty when null
 * @param lastSeq the conversation's last committed sequence
 */
public record WriterBinding(
        WriterOwner owner,
        UUID conversationKey,
        Integer conversationId,
        WriterChatIdentity identity,
        WriterSnapshot snapshot,
        List<WriterExchange> window,
        int lastSeq) {

    public WriterBinding {
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // show; it also throws if any window element is null.
        window = window == null ? List.of() : List.copyOf(window);
    }
}
