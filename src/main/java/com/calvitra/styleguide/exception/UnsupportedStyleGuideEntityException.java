/*
 * Checked exception for an entity type that has no style guide column, such as a proposal outline
 * item; the message names the type's path segment.
 */
package com.calvitra.styleguide.exception;

import com.calvitra.nextgen.domain.enums.AssignableEntityType;

/**
 * The entity type exists but doesn't hold a style guide. Only opportunities, proposals, contracts
 * and miscellaneous analyses carry one.
 */
public class UnsupportedStyleGuideEntityException extends Exception {

    public UnsupportedStyleGuideEntityException(final AssignableEntityType entityType) {
        super("A style guide can't be assigned to a " + entityType.getPathSegment());
    }

}
