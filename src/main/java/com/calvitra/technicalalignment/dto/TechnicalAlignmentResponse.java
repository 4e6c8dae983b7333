/*
 * Body of the technical-alignment endpoints: whether the call succeeded, its data, a message, and
 * the error code when it failed.
 */
package com.calvitra.technicalalignment.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TechnicalAlignmentResponse<T> {
    private boolean success;
    private T data;
    private String message;
    private String errorCode;

    public static <T> TechnicalAlignmentResponse<T> success(T data, String message) {
        return new TechnicalAlignmentResponse<>(true, data, message, null);
    }

    /** A successful call that found nothing. */
    public static <T> TechnicalAlignmentResponse<T> noData(String message) {
        return new TechnicalAlignmentResponse<>(true, null, message, null);
    }

    public static <T> TechnicalAlignmentResponse<T> error(TechnicalAlignmentErrorCode code, String message) {
        return new TechnicalAlignmentResponse<>(false, null, message, code.getCode());
    }
}
