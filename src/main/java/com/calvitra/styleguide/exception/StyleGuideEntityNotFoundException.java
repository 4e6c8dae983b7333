/*
 * Checked exception for an assignment target that can't be found in the given workspace; its
 * message names the entity's path segment, id and workspace.
 */
package com.calvitra.styleguide.exception;

import com.calvitra.nextgen.domain.enums.AssignableEntityType;

/**
 * The entity being assigned a style guide doesn't exist or isn't accessible from this workspace.
 */
public class StyleGuideEntityNotFoundException extends Exception {

    public StyleGuideEntityNotFoundException(final AssignableEntityType entityType,
                                             final int entityId,
                                             final int workspaceId) {
        // getPathSegment is called on entityType here, so a null type throws NullPointerException
        // while the exception is being built.
        super(entityType.getPathSegment() + " " + entityId + " was not found in workspace " + workspaceId);
    }

}
