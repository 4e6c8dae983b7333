/*
 * Subtype of ShredReviewValidationException holding the same error list; mixedBody yields one with
 * no errors, so its message falls back to the generic invalid-request text.
 */
package com.calvitra.nextgen.exception;

import com.calvitra.nextgen.dto.shredding.ShredReviewError;

import java.util.List;

public class ShredExportFilterException extends ShredReviewValidationException {

    public ShredExportFilterException(List<ShredReviewError> errors) {
        super(errors);
    }

    public static ShredExportFilterException mixedBody() {
        return new ShredExportFilterException(List.of());
    }
}
