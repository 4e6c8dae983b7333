package com.calvitra.watchwords.exception;

/**
 * A watchword list category request could not be carried out (unknown category, duplicate or blank
 * name, or a database failure).
 */
public class WatchwordListCategoriesUnexpectedException extends Exception {

    public WatchwordListCategoriesUnexpectedException(String message) {
        super(message);
    }

    public WatchwordListCategoriesUnexpectedException(String message, Throwable cause) {
        super(message, cause);
    }
}
