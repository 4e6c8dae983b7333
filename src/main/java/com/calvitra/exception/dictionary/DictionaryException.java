/*
 * Base of the dictionary failures (not found, unexpected data).
 */
package com.calvitra.exception.dictionary;

public class DictionaryException extends Exception {

    private static final long serialVersionUID = 1L;

    public DictionaryException(String message) {
        super(message);
    }
}
