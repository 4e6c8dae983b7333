/*
 * Lists the stages a Visi chat request passes through.
 */
package com.calvitra.visi.service;

public enum VisiChatPhase {
    RESOLVE_SOURCES,
    CLARIFY,
    PLAN,
    RETRIEVE,
    GENERATE
}
