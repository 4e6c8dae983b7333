/*
 * Unchecked, so it needs no throws clauses; the Matrix Shred id is kept as a field as well as in
 * the message.
 */
package com.calvitra.matrixshred.exception;

import lombok.Getter;

/**
 * Thrown when a run stops because the server is shutting down.
 */
@Getter
public class MatrixShredShutdownRequestedException extends RuntimeException {
    private final int matrixShredId;

    public MatrixShredShutdownRequestedException(int matrixShredId) {
        super("Matrix Shred " + matrixShredId + " stopped because the server is shutting down");
        this.matrixShredId = matrixShredId;
    }
}
