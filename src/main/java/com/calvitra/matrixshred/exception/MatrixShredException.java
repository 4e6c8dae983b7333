/*
 * A checked exception carrying an error code and optional details. The single-argument constructor
 * uses the code's default message and null details.
 */
package com.calvitra.matrixshred.exception;

import lombok.Getter;

@Getter
public class MatrixShredException extends Exception {

    private final MatrixShredErrorCode errorCode;
    private final String details;

    public MatrixShredException(MatrixShredErrorCode errorCode) {
        this(errorCode, errorCode.getDefaultMessage(), null);
    }

    public MatrixShredException(MatrixShredErrorCode errorCode, String message, String details) {
        super(message);
        this.errorCode = errorCode;
        this.details = details;
    }
}
