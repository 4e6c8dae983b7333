/*
 * A checked exception whose only constructor takes both a message and a cause.
 */
package com.calvitra.matrixshred.exception;

/**
 * A failure while building an export.
 */
public class MatrixShredExportException extends Exception {

    public MatrixShredExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
