/*
 * Raised while generating a report when the stored analysis no longer matches the document (it changed since it was analysed); the report job fails with the message.
 */
package com.calvitra.exception.report;

public class DataOutOfSyncException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataOutOfSyncException(String message) {
        super(message);
    }
}
