/*
 * Builds SessionSlot keys from a username and a fixed feature string, so the chat answer and the
 * graphic stream for one user occupy different slots.
 */
package com.calvitra.visi.sse;

import com.calvitra.sse.transientstream.SessionSlot;

/**
 * Session slots for the Visi streams, keyed by user and feature so the chat answer and the
 * graphic for the same user use separate slots.
 */
public final class VisiChatSlots {

    /**
     * These two values must stay distinct, or both factories would build slots from the same
     * username and feature.
     */
    private static final String FEATURE = "visi-chat";
    private static final String GRAPHIC_FEATURE = "visi-graphic";

    private VisiChatSlots() {
    }

    /** Slot for the Visi chat answer. */
    public static SessionSlot forUser(String username) {
        return new SessionSlot(username, FEATURE);
    }

    /** Slot for Visi graphic generation, separate from the chat slot. */
    public static SessionSlot forGraphic(String username) {
        return new SessionSlot(username, GRAPHIC_FEATURE);
    }
}
