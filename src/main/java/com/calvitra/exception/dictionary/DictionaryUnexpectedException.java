/*
 * Stored dictionary content could not be read or an unexpected error happened while handling a dictionary.
 */
package com.calvitra.exception.dictionary;

public class DictionaryUnexpectedException extends DictionaryException {

    private static final long serialVersionUID = 1L;

    public DictionaryUnexpectedException(String message) {
        super(message);
    }
}
