/*
 * Checked exception for a missing or inaccessible style guide, built from either its integer id or
 * its UUID, with the same message shape.
 */
package com.calvitra.styleguide.exception;

import java.util.UUID;

/**
 * The style guide doesn't exist or isn't accessible from this workspace.
 */
public class StyleGuideNotFoundException extends Exception {

    public StyleGuideNotFoundException(final int styleGuideId) {
        super("Style guide " + styleGuideId + " was not found");
    }

    public StyleGuideNotFoundException(final UUID styleGuideId) {
        super("Style guide " + styleGuideId + " was not found");
    }

}
