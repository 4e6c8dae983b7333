package com.calvitra.matrixshred.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Row index of the requested occurrence; rowIndex is serialized even when null.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
public record MatrixShredRowIndexResponse(Integer rowIndex) {
}
