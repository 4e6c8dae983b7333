/*
 * Carries one event for the chat stream: its name, its payload, and whether the codec must pass a
 * string payload through the legacy text encoding before writing JSON. The factory methods fix
 * that flag, so callers do not set it by hand.
 */
package com.calvitra.visi.sse;

/**
 * A front-end-facing Visi chat event.
 *
 * <p>The {@code legacyTextEncoding} flag selects how the payload is rendered: {@code text} marks a
 * plain-string event whose payload must be rendered in the legacy text-encoding form; {@code data}
 * marks a pre-built payload rendered as plain JSON. The codec applies the rule on the wire encode path.
 */
public record VisiChatEvent(String eventName, Object payload, boolean legacyTextEncoding) {

    /** Event name of the typed completion signal. */
    public static final String COMPLETE_EVENT = "complete";

    /** Plain-text token event; the payload is rendered in the legacy text-encoding form. */
    public static VisiChatEvent text(String eventName, String text) {
        return new VisiChatEvent(eventName, text, true);
    }

    /** Pre-built structured event; the payload is rendered as plain JSON. */
    public static VisiChatEvent data(String eventName, Object payload) {
        return new VisiChatEvent(eventName, payload, false);
    }

    /** Typed completion signal. */
    public static VisiChatEvent complete() {
        // The payload is an empty string with the flag off, so it is written as a plain JSON empty
        // string.
        return new VisiChatEvent(COMPLETE_EVENT, "", false);
    }
}
