/*
 * Lists the possible end states of a Visi chat request.
 */
package com.calvitra.visi.service;

public enum VisiChatOutcome {
    COMPLETED,
    NO_SOURCES,
    CLARIFYING,
    GRAPHIC_REQUESTED,
    EMPTY_ANSWER,
    FAILED,
    CANCELLED
}
