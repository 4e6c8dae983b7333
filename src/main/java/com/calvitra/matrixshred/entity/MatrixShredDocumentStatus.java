/*
 * Three per-document states: pending, processed or failed.
 */
package com.calvitra.matrixshred.entity;

public enum MatrixShredDocumentStatus {
    PENDING,
    PROCESSED,
    FAILED
}
