package com.calvitra.matrixshred.dto;

/**
 * Location of a MatrixShred hit occurrence.
 */
public record MatrixShredHitLocation(
        int paragraphIndex,
        int startOffset) {
}
