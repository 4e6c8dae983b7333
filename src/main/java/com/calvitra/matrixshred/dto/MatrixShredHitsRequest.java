package com.calvitra.matrixshred.dto;

import java.util.List;

/**
 * Filters and cursor controls for MatrixShred hit retrieval.
 */
public record MatrixShredHitsRequest(
        List<Integer> termIndexes,
        Integer afterOrdinal,
        Integer skip,
        Integer pageSize) {
}
