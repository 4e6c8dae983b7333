/*
 * Build stages, from starting through processing documents to complete.
 */
package com.calvitra.matrixshred.entity;

public enum MatrixShredPhase {
    STARTING,
    PROCESSING_DOCUMENTS,
    BUILDING_MATRIX,
    COMPLETE
}
