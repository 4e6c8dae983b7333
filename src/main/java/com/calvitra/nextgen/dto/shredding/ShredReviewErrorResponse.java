/*
 * Error body for a refused shred creation, review save or export: the code, the message shown to
 * the user, an optional detail (such as the template id) and, for rejected changes or filters,
 * the individual errors.
 */
package com.calvitra.nextgen.dto.shredding;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ShredReviewErrorResponse {
    private String errorCode;
    private String message;
    private String details;
    private List<ShredReviewError> errors;

    public static ShredReviewErrorResponse from(ShredReviewErrorCode code) {
        return from(code, null);
    }

    public static ShredReviewErrorResponse from(ShredReviewErrorCode code, String details) {
        return ShredReviewErrorResponse.builder()
                .errorCode(code.getCode())
                .message(code.getUserMessage())
                .details(details)
                .build();
    }

    /** The export filters that could not be applied, one error each. */
    public static ShredReviewErrorResponse invalidFilters(List<ShredReviewError> errors) {
        return withErrors(ShredReviewErrorCode.SHRED_EXPORT_FILTER_INVALID, errors);
    }

    /** The review changes that could not be saved, one error each. */
    public static ShredReviewErrorResponse invalidChanges(List<ShredReviewError> errors) {
        return withErrors(ShredReviewErrorCode.SHRED_REVIEW_INVALID, errors);
    }

    private static ShredReviewErrorResponse withErrors(ShredReviewErrorCode code, List<ShredReviewError> errors) {
        ShredReviewErrorResponse response = from(code);
        response.setErrors(List.copyOf(errors));
        return response;
    }
}
