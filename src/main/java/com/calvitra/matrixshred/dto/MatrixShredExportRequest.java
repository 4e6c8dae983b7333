package com.calvitra.matrixshred.dto;

import java.util.List;

/**
 * Request body for exporting a saved MatrixShred placement matrix.
 */
public record MatrixShredExportRequest(List<List<Integer>> placements) {
}
