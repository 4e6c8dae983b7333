/*
 * The dictionary asked for does not exist in the workspace.
 */
package com.calvitra.exception.dictionary;

public class DictionaryNotFoundException extends DictionaryException {

    private static final long serialVersionUID = 1L;

    public DictionaryNotFoundException(String message) {
        super(message);
    }
}
