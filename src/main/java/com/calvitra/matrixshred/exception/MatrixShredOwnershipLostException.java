/*
 * An unchecked exception that keeps the Matrix Shred id and attempt id as fields and also puts
 * both in its message.
 */
package com.calvitra.matrixshred.exception;

import java.util.UUID;

import lombok.Getter;

@Getter
public class MatrixShredOwnershipLostException extends RuntimeException {
    private final int matrixShredId;
    private final UUID attemptId;

    public MatrixShredOwnershipLostException(int matrixShredId, UUID attemptId) {
        super("Matrix Shred " + matrixShredId + " is no longer owned by attempt " + attemptId);
        this.matrixShredId = matrixShredId;
        this.attemptId = attemptId;
    }
}
