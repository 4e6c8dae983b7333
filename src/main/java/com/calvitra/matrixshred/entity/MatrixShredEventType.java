/*
 * Progress events of a build. eventName gives each event's lower-case name, and isTerminal picks
 * out the two events that end the build.
 */
package com.calvitra.matrixshred.entity;

import java.util.Locale;

/**
 * The events a build emits about its progress.
 */
public enum MatrixShredEventType {
    QUEUED,
    BUILD_STARTED,
    WAITING_FOR_CAPACITY,
    DOC_STARTED,
    PROGRESS,
    DOC_FINISHED,
    DOC_FAILED,
    BUILDING_MATRIX,
    /** Terminal: the build completed. */
    BUILD_COMPLETED,
    /** Terminal: the build failed. */
    BUILD_FAILED;

    /** The event name: the constant name in lower case (e.g. {@code doc_finished}). */
    public String eventName() {
        // Locale.ROOT keeps the result the same whatever the server's default locale.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Whether this event ends the build. */
    public boolean isTerminal() {
        return this == BUILD_COMPLETED || this == BUILD_FAILED;
    }
}
