/*
 * Unchecked exception signalling that a workspace has no default style guide, with the workspace
 * id in its message.
 */
package com.calvitra.styleguide.exception;

/**
 * No style guide is flagged as the default for this workspace.
 */
public class DefaultStyleGuideNotFoundException extends RuntimeException {

    public DefaultStyleGuideNotFoundException(final int workspaceId) {
        super("Workspace " + workspaceId + " has no default style guide");
    }

}
