/*
 * Carries the inputs for creating a run: a name, dictionary id, document ids and orientation.
 */
package com.calvitra.matrixshred.dto;

import com.calvitra.matrixshred.entity.MatrixShredOrientation;

import java.util.List;

public record CreateMatrixShredRequest(
        String name,
        Integer dictionaryId,
        List<Integer> nextgenDocumentIds,
        MatrixShredOrientation orientation) {
}
