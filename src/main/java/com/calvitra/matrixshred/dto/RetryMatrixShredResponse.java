/*
 * Returns the run's id and status after a retry is requested.
 */
package com.calvitra.matrixshred.dto;

import com.calvitra.matrixshred.entity.MatrixShredStatus;

public record RetryMatrixShredResponse(
        int matrixShredId,
        MatrixShredStatus status) {
}
