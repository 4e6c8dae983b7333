/*
 * Request body holding only the new name for a rename.
 */
package com.calvitra.matrixshred.dto;

public record RenameMatrixShredRequest(String name) {
}
