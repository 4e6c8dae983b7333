/*
 * Checked exception for a list another user is editing, carrying the LIST_LOCKED text and the lock
 * holder.
 */
package com.calvitra.styleguide.exception;

import lombok.Getter;

/**
 * Another user is editing the list.
 */
@Getter
public class TermListLockedException extends Exception {

    private final String lockedBy;

    public TermListLockedException(final String lockedBy) {
        super(StyleGuideErrorCode.LIST_LOCKED.getUserMessage());
        this.lockedBy = lockedBy;
    }

}
