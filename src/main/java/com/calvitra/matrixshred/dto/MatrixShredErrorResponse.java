/*
 * Error payload made of three strings: a code, a message and details.
 */
package com.calvitra.matrixshred.dto;

public record MatrixShredErrorResponse(
        String errorCode,
        String message,
        String details) {
}
