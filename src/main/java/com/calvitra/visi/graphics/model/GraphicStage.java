/*
 * Progress stages that a graphic turn reports; each constant fixes its display text once in the
 * enum constructor, and message returns it unchanged.
 */
package com.calvitra.visi.graphics.model;

/**
 * The progress stages a graphic turn reports, each with the text shown to the user.
 */
public enum GraphicStage {

    SEARCHING_DOCUMENTS("Searching your documents"),
    DECIDING("Working out what to draw"),
    DRAWING("Drawing your graphic"),

    /** The stages of an illustration. */
    DESCRIBING_PICTURE("Planning your picture"),
    GENERATING_PICTURE("Generating your picture");

    /**
     * Final and set once per constant, so the text cannot change at run time.
     */
    private final String message;

    GraphicStage(String message) {
        this.message = message;
    }

    /** The text shown while this stage runs. */
    public String message() {
        return message;
    }
}
