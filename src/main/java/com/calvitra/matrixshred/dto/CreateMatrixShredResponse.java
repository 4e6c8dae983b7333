/*
 * Returns the created run's id together with its status.
 */
package com.calvitra.matrixshred.dto;

import com.calvitra.matrixshred.entity.MatrixShredStatus;

public record CreateMatrixShredResponse(
        Integer matrixShredId,
        MatrixShredStatus status) {
}
