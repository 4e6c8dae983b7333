/*
 * Checked exception that holds a list of shred review errors and states their count in its
 * message, for example three errors give "3 shred review change(s) are invalid", while an empty
 * list gives the generic text.
 */
package com.calvitra.nextgen.exception;

import com.calvitra.nextgen.dto.shredding.ShredReviewError;

import java.util.List;

import lombok.Getter;

/** Invalid shred review changes. */
public class ShredReviewValidationException extends Exception {

    @Getter
    private final transient List<ShredReviewError> errors;

    public ShredReviewValidationException(List<ShredReviewError> errors) {
        super(errors.isEmpty() ? "Shred review request is invalid"
                : errors.size() + " shred review change(s) are invalid");
        // Copying stores an unmodifiable list, so later edits to the caller's list have no effect;
        // List.copyOf also rejects a null list or null elements.
        this.errors = List.copyOf(errors);
    }

    public static ShredReviewValidationException mixedBody() {
        return new ShredReviewValidationException(List.of());
    }
}
