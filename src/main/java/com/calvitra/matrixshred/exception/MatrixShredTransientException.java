/*
 * An unchecked exception tagged with its Matrix Shred id. Unlike the other run exceptions, the
 * caller supplies the message, and a cause can be attached.
 */
package com.calvitra.matrixshred.exception;

import lombok.Getter;

@Getter
public class MatrixShredTransientException extends RuntimeException {
    private final int matrixShredId;

    public MatrixShredTransientException(int matrixShredId, String message) {
        super(message);
        this.matrixShredId = matrixShredId;
    }

    public MatrixShredTransientException(int matrixShredId, String message, Throwable cause) {
        super(message, cause);
        this.matrixShredId = matrixShredId;
    }
}
