/*
 * Separates no document processed, a generic run failure and a stall.
 */
package com.calvitra.matrixshred.entity;

/**
 * Machine-readable reasons a Matrix Shred run ends in failure.
 */
public enum MatrixShredRunErrorCode {
    NO_DOCUMENT_PROCESSED,
    RUN_FAILED,
    STALLED
}
