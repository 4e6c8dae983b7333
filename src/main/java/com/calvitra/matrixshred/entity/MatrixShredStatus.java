/*
 * Four overall states of a Matrix Shred, from pending to complete or failed.
 */
package com.calvitra.matrixshred.entity;

public enum MatrixShredStatus {
    PENDING,
    RUNNING,
    COMPLETE,
    FAILED
}
