/*
 * Names the surface a model call came from and converts the activity log's request source into it;
 * SYSTEM has no request-source counterpart and is never returned by of.
 */
package com.calvitra.llmusage;

import com.calvitra.activitylog.enums.ActivitySourceType;

/**
 * Which surface caused a model call.
 */
public enum LlmCallSource {

    /** The web application. */
    WEB_APP,

    /** The add-in. */
    ADD_IN,

    /** The MCP surface. */
    MCP,

    /** No user caused this call. */
    SYSTEM;

    /**
     * Maps the request source onto a call source. A {@code null} source is rejected.
     */
    public static LlmCallSource of(ActivitySourceType requestSource) {
        if (requestSource == null) {
            throw new IllegalArgumentException(
                    "A user-initiated call needs the request source captured before any async hop");
        }
        // A switch expression over an enum with no default must cover every constant, so a new
        // request source fails to compile until it is mapped here.
        return switch (requestSource) {
            case WEB_APP -> WEB_APP;
            case ADD_IN -> ADD_IN;
            case MCP -> MCP;
        };
    }
}
