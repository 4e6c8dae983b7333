/*
 * Checked exception for a missing list; the id is taken as Object, since watchword list ids are
 * UUIDs and other list ids integers.
 */
package com.calvitra.styleguide.exception;

import com.calvitra.styleguide.enums.StyleGuideListType;

/**
 * The list doesn't exist or isn't accessible from this workspace.
 */
public class TermListNotFoundException extends Exception {

    public TermListNotFoundException(final StyleGuideListType listType, final Object listId) {
        super(listType + " list " + listId + " was not found");
    }

}
