/*
 * Checked exception for a style guide another user is editing, carrying the STYLE_GUIDE_LOCKED
 * text and the lock holder.
 */
package com.calvitra.styleguide.exception;

import lombok.Getter;

/**
 * Another user is editing the style guide.
 */
@Getter
public class StyleGuideLockedException extends Exception {

    private final String lockedBy;

    public StyleGuideLockedException(final String lockedBy) {
        super(StyleGuideErrorCode.STYLE_GUIDE_LOCKED.getUserMessage());
        this.lockedBy = lockedBy;
    }

}
