/*
 * Holds the code, message and optional details of a refusal; of() leaves details null, so the
 * field is sent as JSON null.
 */
package com.calvitra.visi.writer.dto;

/**
 * Refusal envelope for the writer conversation surface. Has no
 * {@code @JsonInclude}, so {@code details} is serialized unconditionally.
 */
public record VisiConversationRefusal(String errorCode, String message, String details) {

    public static VisiConversationRefusal of(String errorCode, String message) {
        return new VisiConversationRefusal(errorCode, message, null);
    }
}
