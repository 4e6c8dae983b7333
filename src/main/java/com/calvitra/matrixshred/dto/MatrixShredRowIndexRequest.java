package com.calvitra.matrixshred.dto;

import java.util.List;

/**
 * Row-index lookup request for a hit ordinal within the given term indexes.
 */
public record MatrixShredRowIndexRequest(
        List<Integer> termIndexes,
        Integer ordinal) {
}
