package com.calvitra.dictionarysearch.exception;

/** A request is not valid (for example a taken or empty name). */
public class ValidateException extends Exception {

    public ValidateException(String message) {
        super(message);
    }
}
