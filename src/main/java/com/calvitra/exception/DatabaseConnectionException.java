/*
 * Raised when a connection to the database cannot be obtained or used.
 */
package com.calvitra.exception;

public class DatabaseConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatabaseConnectionException(String message) {
        super(message);
    }
}
