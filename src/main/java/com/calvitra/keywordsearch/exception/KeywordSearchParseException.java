package com.calvitra.keywordsearch.exception;

/** A keyword search expression could not be parsed. */
public class KeywordSearchParseException extends Exception {

    public KeywordSearchParseException(String message) {
        super(message);
    }
}
